/*
 * Reads the first command-line argument as a URL and passes it to QuestionParser, which turns each
 * question element into an image file.
 */
import java.net.MalformedURLException;
import java.net.URL;

public class QuestionToImage {

  private static boolean checkArgs(String[] args) {
    if (args.length < 1) {
      System.out.println("Give url of battery-xml-file!");
      return false;
    } else {
      return true;
    }
  }

  public static void main(String[] args) {

    if (!checkArgs(args))
      return;

    QuestionParser parser = new QuestionParser();

    System.out.println("Reading file " + args[0] + "...");
    try {
      // Only a malformed URL is caught here; read and parse failures are logged inside parseFile,
      // so "Done." still prints after them.
      parser.parseFile(new URL(args[0]));
    } catch (MalformedURLException e) {
      System.out.println("Problems:");
      e.printStackTrace();
      System.out.println("Did you give correct URL? Example: http://questions.example/xmltoimage/battery1.xml");
      return;
    }

    System.out.println("Done.");
  }
}
