// Example: logs seven events through log4j 1.2 to nl.zenvaro.util.log4j.SMTPAppender, configured
// by the log4j.properties beside this file. With BufferSize 3 that gives a mail after the third
// and the sixth event, and one with the seventh when the JVM ends. See the README to run it.
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MailLogExample {
    public static void main(String[] args) {
        PropertyConfigurator.configure(args.length > 0 ? args[0] : "examples/smtp-appender/log4j.properties");
        Logger logger = Logger.getLogger("mail");
        for (int i = 1; i <= 7; i++) {
            logger.info("Event " + i);
        }
    }
}
