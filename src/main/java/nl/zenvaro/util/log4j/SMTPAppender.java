package nl.zenvaro.util.log4j;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * An SMTPAppender with a hardcoded evaluator. The evaluator triggers a mail
 * each time the number of logged events reaches the buffer size. Events still
 * in the buffer are mailed when the JVM shuts down.
 */
public class SMTPAppender extends org.apache.log4j.net.SMTPAppender
{
   public SMTPAppender()
   {
      // The evaluator reads the buffer size through this back reference, so it must be set before
      // any event arrives.
      super(new EvaluatorClass());
      ((EvaluatorClass) getEvaluator()).setSMTPAppender(this);

      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         public void run()
         {
            // The count resets on each trigger, so nonzero means unmailed events remain. The
            // appender's lock keeps a concurrent append out while the buffer is read.
            synchronized (SMTPAppender.this)
            {
               if (((EvaluatorClass) getEvaluator()).getCnt() > 0)
               {
                  sendBuffer();
               }
            }

         }
      }

      );
   }


   public void setEvaluatorClass(final String v)
   {
      // Configuration cannot replace the evaluator.
      throw new IllegalArgumentException("This implementation has a hardcoded EvaluatorClass");
   }


   public static class EvaluatorClass implements TriggeringEventEvaluator
   {
      public void setSMTPAppender(final SMTPAppender v)
      {
         iSMTPAppender = v;
      }

      private SMTPAppender iSMTPAppender = null;


      public boolean isTriggeringEvent(final LoggingEvent event)
      {
         // trigger once the buffer is full, then start counting again
         ++iCnt;
         // With buffer size 3, every third event triggers a mail.
         if (iCnt >= iSMTPAppender.getBufferSize())
         {
            iCnt = 0;

            return true;
         }
         else
         {
            return false;
         }
      }


      int iCnt = 0;


      public int getCnt()
      {
         return iCnt;
      }
   }
}
