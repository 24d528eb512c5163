import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;

public class QuestionParser {

  private static final Logger logger = Logger.getLogger(QuestionParser.class.getName());

  public void parseFile(URL questionURL) {

    QuestionHandler handler = new QuestionHandler();
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    try {
      // Do not resolve external entities or DTDs
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = parserFactory.newSAXParser();
      // toURI throws for URLs that are not valid URIs; the catch below handles it.
      parser.parse(questionURL.toURI().toString(), handler);

    } catch (Exception e) {
      // Parse errors, including those rethrown by QuestionHandler.error, are logged with line and
      // source; any other error is logged with what went wrong.
      if (e instanceof SAXParseException) {
        SAXParseException spe = (SAXParseException) e;
        logger.severe("Parsing error at line " + spe.getLineNumber() + ", uri " + spe.getSystemId()
            + " : " + spe.getMessage());
      } else {
        logger.severe("Cannot read " + questionURL + " : " + e);
      }
    }
  }
}
