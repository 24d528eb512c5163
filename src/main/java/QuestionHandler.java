import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This class is responsible of handling Question tags and creating images of
 * them. TODO: Error/string checking
 */
public class QuestionHandler extends DefaultHandler {

  /**
   * Each question element gets its own image; button, label and slider elements draw on the
   * graphics of the most recent question, so they belong inside one.
   */
  private static final Logger logger = Logger.getLogger(QuestionHandler.class.getName());

  private BufferedImage bufferedImage = null;
  private Graphics2D graphics2D = null;

  private final int PALM_SCREEN_WIDTH = 160;
  private final int PALM_SCREEN_HEIGHT = 160;
  private String imageFileName;
  private String imageFileFormat = "png"; // png, bmp or jpg
  private Color palmBackgroundColor = new Color(212, 234, 236); // light blue
  private Color palmForegroundColor = new Color(0, 0, 0); // black

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    super.endElement(uri, localName, name);

    // Tags are matched by qualified name, so a prefixed tag such as q:question does not match.
    if ("question".equals(name)) {
      /*
       * Done with this question, write it to disk and destroy the buffer for
       * next question.
       */
      if (bufferedImage != null) {
        writeImageToDisk();
        // Clearing the buffer makes a repeated end tag write nothing more.
        bufferedImage = null;
      }
    }
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes)
      throws SAXException {
    super.startElement(uri, localName, name, attributes);

    if ("question".equals(name)) {
      /* New question */
      bufferedImage = new BufferedImage(PALM_SCREEN_WIDTH, PALM_SCREEN_HEIGHT,
          BufferedImage.TYPE_INT_RGB);
      graphics2D = (Graphics2D) bufferedImage.getGraphics();
      // For id "3" this gives "question3.png"; a missing id is appended as "null", giving
      // "questionnull.png".
      imageFileName = "question" + attributes.getValue("id") + "."
          + imageFileFormat; // questionX.extension

      // Fill background for image
      graphics2D.setColor(palmBackgroundColor);
      // A new TYPE_INT_RGB image starts black, so the whole screen is filled before anything is
      // drawn.
      graphics2D.fillRect(0, 0, PALM_SCREEN_WIDTH, PALM_SCREEN_HEIGHT);
      // Change color for text and shapes
      graphics2D.setColor(palmForegroundColor);
    }

    if ("button".equals(name)) {
      int x = StringToIntWithDefault(attributes.getValue("x"));
      int y = StringToIntWithDefault(attributes.getValue("y"));
      int width = StringToIntWithDefault(attributes.getValue("width"));
      int height = StringToIntWithDefault(attributes.getValue("height"));
      String text = Objects.toString(attributes.getValue("text"), ""); // none draws no text
      String font = null;
      // A missing font stays null, and setFont turns null into the normal font.
      if (attributes.getIndex("font") > -1)
        font = attributes.getValue("font");

      drawButton(x, y, width, height, text, font);
    }
    if ("label".equals(name)) {
      int x = StringToIntWithDefault(attributes.getValue("x"));
      int y = StringToIntWithDefault(attributes.getValue("y"));
      String text = Objects.toString(attributes.getValue("text"), ""); // none draws no text
      String font = null;
      if (attributes.getIndex("font") > -1)
        font = attributes.getValue("font");

      drawLabel(x, y, text, font);
    }
    if ("slider".equals(name)) {
      int x = StringToIntWithDefault(attributes.getValue("x"));
      int y = StringToIntWithDefault(attributes.getValue("y"));
      int width = StringToIntWithDefault(attributes.getValue("width"));
      // The 15 applies only when the attribute is absent; a present but unparsable height becomes
      // 20.
      int height = 15; // Default value
      if (attributes.getIndex("height") > -1)
        height = StringToIntWithDefault(attributes.getValue("height"));
      int min = StringToIntWithDefault(attributes.getValue("min"));
      int max = StringToIntWithDefault(attributes.getValue("max"));
      int step = StringToIntWithDefault(attributes.getValue("step"));
      int value = StringToIntWithDefault(attributes.getValue("value"));

      drawSlider(x, y, width, height, min, max, step, value);
    }
  }

  void drawButton(int x, int y, int width, int height, String text, String font) {
    // Button is just rectangle
    graphics2D.drawRoundRect(x, y, width, height, 10, 10);
    setFont(font);
    // Offset text inside the button. TODO: Text size?
    graphics2D.drawString(text, x + 10, y + height / 2 + 5);
  }

  void drawLabel(int x, int y, String text, String font) {
    setFont(font);
    graphics2D.drawString(text, x, y);
  }

  void drawSlider(int x, int y, int width, int height, int min, int max, int step, int value) {
    // TODO: Fix drawing of slider.
    /* Draw bounderies */
    graphics2D.drawRoundRect(x, y, width, height, 5, 5);
    // Center line
    graphics2D.drawLine(x, y + height / 2, x + width, y + height / 2);

    /* Draw step lines. Longer lines at both ends, shorter ones at multiples of 20. */
    // A step below 1 counts as 1, and a step that would pass max stops at max.
    for (int i = min; i <= max; i = (i < max && i + step > max) ? max : i + Math.max(step, 1)) {
      if (i == min || i == max) {
        // The value itself is the pixel offset from x, so min 0, max 100 and x 20 put the end
        // ticks at 20 and 120.
        graphics2D.drawLine(x + i, y + height, x + i, y + height + 12);
        graphics2D.drawLine(x + i - 2, y + height + 12, x + i + 2, y + height + 12);
      } else {
        // Inner ticks are drawn only for values that are multiples of 20 and that the step
        // actually reaches.
        if (i % 20 == 0) {
          graphics2D.drawLine(x + i, y + height, x + i, y + height + 8);
        }
      }
    }

    /* Draw slider */
    // 5 wide, height + 10 high
    graphics2D.fillRect(x + value - 5, y - 5, 5, height + 10);
    // 10 wide, height + 20 high
    graphics2D.fillRect(x + value, y - 10, 10, height + 20);
    // 5 wide, height + 10 high
    graphics2D.fillRect(x + value + 10, y - 5, 5, height + 10);
  }

  void setFont(String font) {
    // Any other name, or null, falls back to plain 11.
    if ("normal".equals(font))
      graphics2D.setFont(new Font("Arial", Font.PLAIN, 11));
    else if ("bold".equals(font))
      graphics2D.setFont(new Font("Arial", Font.BOLD, 11));
    else if ("large".equals(font))
      graphics2D.setFont(new Font("Arial", Font.PLAIN, 14));
    else if ("largeBold".equals(font))
      graphics2D.setFont(new Font("Arial", Font.BOLD, 14));
    else
      graphics2D.setFont(new Font("Arial", Font.PLAIN, 11));
  }

  void writeImageToDisk() {
    try {
      File outputfile = new File(imageFileName);
      File baseDir = new File(".").getCanonicalFile();
      // Canonical paths resolve ".." and links, so a name built from the id cannot place the file
      // outside the working directory.
      if (!outputfile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
        logger.warning("Cannot save image: " + imageFileName
            + " is outside the working directory.");
        return;
      }
      ImageIO.write(bufferedImage, imageFileFormat, outputfile);
      System.out.println("Wrote image " + imageFileName);
    } catch (IOException e) {
      logger.warning("Cannot save image: " + imageFileName + " as an " + imageFileFormat
          + " image.");
    }
  }

  /*
   * Mostly needed when slider default values are used or very small images
   * would be created with only rendered buttons and labels.
   */
  int StringToIntWithDefault(String s) {
    // Null or unparsable input gives 20: "abc" becomes 20, "7" stays 7.
    int result = 20; // Default value
    try {
      result = Integer.parseInt(s);
    } catch (Exception e) {
      return result;
    }
    return result;
  }

  /** Handle a (recoverable) error. */
  @Override
  public void error(SAXParseException e) throws SAXParseException {
    // Rethrowing ends the parse at the first recoverable error; QuestionParser logs it.
    throw e;
  }

  @Override
  public void warning(SAXParseException err) throws SAXParseException {
    // Warnings are only logged, and parsing goes on.
    logger.warning("** Warning, line " + err.getLineNumber() + ", uri " + err.getSystemId() + "   "
        + err.getMessage());
  }

}
