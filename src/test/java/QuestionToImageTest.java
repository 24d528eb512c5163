/*
 * Drives QuestionToImage.main end to end by writing battery XML into the working directory,
 * passing its file: URL, capturing what is printed on stdout, and reading back the PNG files
 * written there. Every test starts with no PNG in that directory because removeImages runs first.
 * Pixel checks mask out alpha and compare against black or the background colour. One test watches
 * the QuestionParser logger for SEVERE records, and the last calls
 * QuestionHandler.StringToIntWithDefault directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the program through QuestionToImage.main, in the working directory that surefire gives
 * (target/test-run), where the images land.
 */
public class QuestionToImageTest {

  /**
   * Pixels are compared after masking with 0xFFFFFF, so the alpha byte of getRGB never affects a
   * match.
   */
  private static final int BACKGROUND = 0xD4EAEC; // light blue, 212 234 236

  /** The images in the working directory. */
  private static File[] images() {
    // Only names ending in .png are listed, so the battery XML files the tests write are neither
    // deleted nor counted as images.
    return new File(".").listFiles((dir, name) -> name.endsWith(".png"));
  }

  @Before
  public void removeImages() {
    // Clears leftovers from earlier tests so that presence checks and assertNoImages see only the
    // current test's output; the result of delete is not checked.
    for (File image : images())
      image.delete();
  }

  /** Writes the battery into the working directory and returns its file: URL. */
  private static String battery(String fileName, String xml) throws IOException {
    File file = new File(fileName);
    Files.writeString(file.toPath(), xml);
    // A file: URL is returned because the program rejects a bare path, as
    // rejectsAPathWithoutProtocol shows.
    return file.toURI().toURL().toString();
  }

  /** Runs the program with the arguments and returns what it printed on stdout. */
  private static String run(String... args) {
    // The original stdout is saved and restored in finally, so an exception from main does not
    // leave later tests printing into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      QuestionToImage.main(args);
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  private static void assertNoImages() {
    assertArrayEquals(new File[0], images());
  }

  /** True when a black pixel lies in the rectangle from (x0, y0) up to (x1, y1), exclusive. */
  private static boolean drawnIn(BufferedImage image, int x0, int y0, int x1, int y1) {
    // Scans the half-open ranges column by column and stops at the first pixel whose RGB bits are
    // all zero; for example (10, 8, 60, 21) covers columns 10 to 59 and rows 8 to 20.
    for (int x = x0; x < x1; x++)
      for (int y = y0; y < y1; y++)
        if ((image.getRGB(x, y) & 0xFFFFFF) == 0)
          return true;
    return false;
  }

  @Test
  public void convertsEachQuestionToAnImage() throws IOException {
    String url = battery("convert.xml", "<battery>"
        + "<question id=\"1\"><label x=\"10\" y=\"20\" text=\"Hello\" font=\"bold\"/>"
        + "<button x=\"10\" y=\"100\" width=\"60\" height=\"25\" text=\"OK\"/></question>"
        + "<question id=\"2\">"
        + "<slider x=\"20\" y=\"60\" width=\"100\" min=\"0\" max=\"100\" step=\"10\" value=\"0\"/>"
        + "</question></battery>");

    String printed = run(url);

    assertTrue(printed, printed.contains("Wrote image question1.png"));
    assertTrue(printed, printed.endsWith("Done." + System.lineSeparator()));
    BufferedImage first = ImageIO.read(new File("question1.png"));
    BufferedImage second = ImageIO.read(new File("question2.png"));
    for (BufferedImage image : new BufferedImage[] {first, second}) {
      assertEquals(160, image.getWidth());
      assertEquals(160, image.getHeight());
      assertEquals(BACKGROUND, image.getRGB(150, 150) & 0xFFFFFF);
    }
    // The label at y 20 must leave black pixels in rows 8 to 20, above that y; the 60 by 25 button
    // at (10, 100) is searched in columns 10 to 70 and rows 100 to 125.
    assertTrue("label", drawnIn(first, 10, 8, 60, 21));
    assertTrue("button", drawnIn(first, 10, 100, 71, 126));
    // The band of rows 30 to 94, between label and button, must stay empty.
    assertFalse(drawnIn(first, 0, 30, 160, 95));
    // A slider 100 wide at x 20 is looked for along row 60, in columns 20 to 120.
    assertTrue("slider", drawnIn(second, 20, 60, 121, 61));
    assertFalse(drawnIn(second, 0, 0, 160, 50));
    // Without a height attribute the slider is 15 high: its lower edge lies at y 75, not 80.
    assertEquals(0, second.getRGB(70, 75) & 0xFFFFFF);
    assertEquals(BACKGROUND, second.getRGB(70, 80) & 0xFFFFFF);
  }

  @Test
  public void asksForTheUrlWithoutAnArgument() {
    // Without an argument only this one line is printed, with no trailing Done.
    assertEquals("Give url of battery-xml-file!" + System.lineSeparator(), run());
    assertNoImages();
  }

  @Test
  public void rejectsAPathWithoutProtocol() throws IOException {
    battery("plain.xml", "<battery><question id=\"1\"/></battery>");

    String printed = run("plain.xml");

    assertTrue(printed, printed.contains("Problems:"));
    assertTrue(printed, printed.contains("Did you give correct URL?"));
    assertFalse(printed, printed.contains("Done."));
    assertNoImages();
  }

  @Test
  public void logsWhyAFileCannotBeRead() throws IOException {
    // The question element is never closed, so the error surfaces on the third line, where
    // </battery> appears.
    String url = battery("broken.xml",
        "<battery>\n<question id=\"1\"><label x=\"1\" y=\"12\" text=\"a\"/>\n</battery>");
    List<LogRecord> records = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        records.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    // The handler is attached to the logger named after QuestionParser and removed in finally, so
    // later tests do not add records to this list.
    Logger logger = Logger.getLogger(QuestionParser.class.getName());
    logger.addHandler(handler);
    // This URL names a file that is never written, so reading it fails with FileNotFoundException.
    String missing = new File("missing.xml").toURI().toURL().toString();
    try {
      run(url);
      run(missing);
    } finally {
      logger.removeHandler(handler);
    }

    // Each of the two runs must log exactly one SEVERE record.
    assertEquals(2, records.size());
    assertEquals(Level.SEVERE, records.get(0).getLevel());
    assertTrue(records.get(0).getMessage(),
        records.get(0).getMessage().startsWith("Parsing error at line 3, uri " + url + " : "));
    assertEquals(Level.SEVERE, records.get(1).getLevel());
    assertTrue(records.get(1).getMessage(), records.get(1).getMessage()
        .startsWith("Cannot read " + missing + " : java.io.FileNotFoundException"));
    assertNoImages();
  }

  @Test
  public void writesNoImageOutsideTheWorkingDirectory() throws IOException {
    // With a folder named "question" here, the id "/../../outside" names a file above it.
    new File("question").mkdir();
    File outside = new File("../outside.png");
    // Deleting first keeps a file left by an earlier run from failing the check below.
    outside.delete();

    run(battery("outside.xml", "<battery><question id=\"/../../outside\"/></battery>"));

    assertFalse(outside.exists());
    assertNoImages();
  }

  @Test
  public void missingOrUnparsableNumbersBecomeTwenty() {
    QuestionHandler handler = new QuestionHandler();
    assertEquals(7, handler.StringToIntWithDefault("7"));
    // Text that is not a number and a null both give the default of 20.
    assertEquals(20, handler.StringToIntWithDefault("seven"));
    assertEquals(20, handler.StringToIntWithDefault(null));
  }
}
