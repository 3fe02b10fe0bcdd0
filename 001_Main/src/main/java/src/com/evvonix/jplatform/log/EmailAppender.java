package src.com.evvonix.jplatform.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * SMTP appender with a primary and a reserve SMTP server.
 */
public class EmailAppender extends SMTPAppender {
	private static final String MYSQL_VARIABLE_EXCEPTION_MESSAGE = "Communications link failure";

	private Map<String, LoggingEvent> eventsHash = new HashMap<String, LoggingEvent>();
	private Timer sendTimer = new Timer("Email-log-appender", true);
	private static long sendInterval = 1000 * 60;
    private boolean sendOnEvent = true;
	private boolean reserveSmtpUsed = false;
	private String smtp1Host;
	private String smtp2Host;
	private int smtp1Port = -1;
	private int smtp2Port = -1;
	private String smtp1Username;
	private String smtp2Username;
	private String smtp2Password;
	private String smtp1Password;
	
    /**
     * Primary settings also go to SMTPAppender, so they are active from the start; reserve
     * settings are only stored.
     */
    public void setSMTP1Host(String smtpHost) {
    	super.setSMTPHost(smtpHost);
    	this.smtp1Host = smtpHost;
    }

    /**
     * Set the name of the reserve SMTP Host.
     * 
     * @param smtp2Host the name of the reserve SMTP Host.
     */
    public void setSMTP2Host(String smtp2Host) {
    	this.smtp2Host = smtp2Host;
    }

    /**
     * Set the port number of the primary SMTP server.
     *
     * @param port the port number of the primary SMTP server.
     */
    public void setSMTP1Port(int port) {
    	super.setSMTPPort(port);
    	smtp1Port = port;
    }

    /**
     * Set the port number of the reserve SMTP server.
     *
     * @param port the port number of the reserve SMTP server.
     */
    public void setSMTP2Port(int port) {
    	smtp2Port = port;
    }
	
	/**
     * Set the username of the primary SMTP server.
     *
     * @param username the username of the primary SMTP server.
     */
    public void setSMTP1Username(String username) {
    	super.setSMTPUsername(username);
    	smtp1Username = username;
    }

    /**
     * Set the username of the reserve SMTP server.
     *
     * @param username the username of the reserve SMTP server.
     */
    public void setSMTP2Username(String username) {
    	smtp2Username = username;
    }

    /**
     * Set the password of the reserve SMTP server.
     *
     * @param password the password of the reserve SMTP server.
     */
    public void setSMTP2Password(String password) {
    	smtp2Password = password;
    }

    /**
     * Set the password of the primary SMTP server.
     *
     * @param password the password of the primary SMTP server.
     */
    public void setSMTP1Password(String password) {
    	super.setSMTPPassword(password);
    	smtp1Password = password;
    }

    /**
     * Set the interval of emails sending (in minutes).
     *
     * @param sendInterval the interval of emails sending (in minutes).
     */
    public void setSendInterval(long sendInterval) {
    	// The interval is converted from minutes to ms, so 5 gives 300000. The value is static and
    	// shared by every instance. The periodic flush is scheduled again with it.
    	EmailAppender.sendInterval = sendInterval * 1000 * 60;
    	scheduleFlush();
	}

	private TimerTask flushTask;

	public EmailAppender() {
		super();
		scheduleFlush();
	}

	/**
	 * Sends what has been buffered every sendInterval, holding the appender's lock as append does.
	 */
	private void scheduleFlush() {
		if (flushTask != null) {
			flushTask.cancel();
		}
		flushTask = new TimerTask()
		{
			public void run()
			{
				synchronized (EmailAppender.this) {
					sendBuffer();
				}
			}
		};
		sendTimer.schedule(flushTask, EmailAppender.sendInterval, EmailAppender.sendInterval);
	}
    
    /**
     * Returns the interval of email sending (in milliseconds).
     *
     * @return the interval of email sending (in milliseconds).
     */
    public static long getSendInterval() {
		return sendInterval;
	}

	@Override
	public void append(LoggingEvent event) {
        if (!checkEntryConditions()) {
            return;
        }
        // taken now, as the mail may be sent later from the timer's thread
        event.getThreadName();
        event.getNDC();
        event.getMDCCopy();

        StringBuffer messageKeyBuilder = new StringBuffer();

        Object message = event.getMessage();
        if(message instanceof StateHolderWrap) {
        	message = ((StateHolderWrap)message).getMessage();
        }
        
        messageKeyBuilder.append(message);

        ThrowableInformation curThrInfo = event.getThrowableInformation();
		if(curThrInfo != null) {
			// Add the exception message to the key
			String curThrowableMessage = curThrInfo.getThrowable().getMessage();
			if(curThrowableMessage != null && curThrowableMessage.length() > 0) {
				// Communications link failures are reduced to a common key
				if(curThrowableMessage.startsWith(MYSQL_VARIABLE_EXCEPTION_MESSAGE)) {
					curThrowableMessage = MYSQL_VARIABLE_EXCEPTION_MESSAGE;
				}
				messageKeyBuilder.append(curThrowableMessage);
			}
		}

        // Events with the same message text and exception message share a key. For a repeat, only
        // the "count" property of the first buffered event grows. Exception messages that start
        // with "Communications link failure" are cut to that text, so link failures with different
        // details merge into one entry.
        String key = messageKeyBuilder.toString();
        
        LoggingEvent previousEvent = eventsHash.get(key);
        if (previousEvent != null) {
        	Integer count = Integer.parseInt((String)previousEvent.getProperty("count"));
        	count += 1;
        	previousEvent.setProperty("count", count.toString());
        }
        else {
            putEvent(key, event);
        }
        
        // The first event after a quiet interval is mailed at once; later ones wait for the timer.
        if(sendOnEvent) {
            sendBuffer();
        }
    }
	
    protected void sendBuffer() {
        if (cb.length() > 0) {
        	// Until a timer tick finds the buffer empty, events only accumulate. Clearing the keys
        	// starts counting afresh for the next mail.
        	sendOnEvent = false;
        	eventsHash.clear();
        	safeSend(null);
        }
        else {
        	sendOnEvent = true;
        }
    }

	private void safeSend(MimeBodyPart messagePart) {
        try {
        	// Create the cumulative message
	        MimeMultipart mp = new MimeMultipart();
            if (messagePart == null) {
                messagePart = prepareBodyPart();
            }
            mp.addBodyPart(messagePart);
        	
        	msg.setContent(mp);
        	msg.setSentDate(new Date());
        	
        	try {
				Transport.send(msg);
			}
        	catch(MessagingException e) {
                // SMTP error - switch server
                switchSmtp(true);
                // This is one retry on the reserve server with the same body part. If it also
                // fails, switchSmtp throws and the inner call logs the error. The primary server
                // is restored afterwards either way.
                safeSend(messagePart);
                switchSmtp(false);
            }
        }
        catch(MessagingException e) {
            LogLog.error("Error occured while sending e-mail notification.", e);
        }
		catch(RuntimeException e) {
		    LogLog.error("Error occured while sending e-mail notification.", e);
		}
    }
	
    private MimeBodyPart prepareBodyPart() throws MessagingException {
        String s = formatBody();
        
        // Check do we have non us-ascii-7 chars
        boolean allAscii = true;
        for(int i = 0; i < s.length() && allAscii; i++)
            allAscii = (s.charAt(i) <= 0x7f);
        
        MimeBodyPart part;

        // Text that is all 7-bit goes as plain content. Anything else is encoded as UTF-8
        // quoted-printable; if that fails, each non-ASCII character becomes '?'.
        if (allAscii) {
            part = new MimeBodyPart();
            part.setContent(s, layout.getContentType());
        } else {
           try {
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               OutputStream encodedStream =
                   MimeUtility.encode(os, "quoted-printable");
               Writer writer =
                   new OutputStreamWriter(encodedStream, "UTF-8");
               writer.write(s);
               writer.close();

               InternetHeaders headers = new InternetHeaders();
               headers.setHeader("Content-Type", layout.getContentType()
                                 + "; charset=UTF-8");
               headers.setHeader("Content-Transfer-Encoding",
                                 "quoted-printable");

               part = new MimeBodyPart(headers, os.toByteArray());
           } catch (Exception ex) {
               // If it can not be encoded with quoted-printable, replace
               // non-ASCII characters and send it as plain content.

               StringBuffer sbuf = new StringBuffer(s);
               for (int i = 0; i < sbuf.length(); i++) {
                  if (sbuf.charAt(i) >= 0x80) {
                     sbuf.setCharAt(i, '?');
                  }
               }

               part = new MimeBodyPart();
               part.setContent(sbuf.toString(), layout.getContentType());
           }
        }
        return part;
    }
	
	private void switchSmtp(boolean toReserve) throws MessagingException {
		// activateOptions rebuilds the mail session and message from the current settings, which
		// is why safeSend sets the content again after a switch.
		if(toReserve) {
			if(reserveSmtpUsed) {
				throw new MessagingException("SMTP1 and SMTP2 servers are unreachable");
			}
			reserveSmtpUsed = true;
			super.setSMTPHost(smtp2Host);
			super.setSMTPPort(smtp2Port);
			super.setSMTPUsername(smtp2Username);
			super.setSMTPPassword(smtp2Password);
		}
		else {
			reserveSmtpUsed = false;
			super.setSMTPHost(smtp1Host);
			super.setSMTPPort(smtp1Port);
			super.setSMTPUsername(smtp1Username);
			super.setSMTPPassword(smtp1Password);
		}
		
		// Call the parent method to set new options
		activateOptions();
	}
	
	/**
	 * Each new key adds its event to the buffer with count "1".
	 */
	private void putEvent(Object message, LoggingEvent event) { 
		event.setProperty("count", "1");
		eventsHash.put((String)message, event);
		cb.add(event);
	}

	@Override
	public void setThreshold(Priority threshold) {
		// Only WARN and higher levels are sent by e-mail
		if ( ! threshold.isGreaterOrEqual(Level.WARN)) {
			LogLog.warn("Email notification service supports only WARN, ERROR or FATAL threshold levels to prevent excessive messages flow. Please, check Your log4j.properties file. WARN threshold value is used now.");
			threshold = Level.WARN;
		}

		super.setThreshold(threshold);
	}
	
	@Override
    public synchronized void close() {
        // Periodic flushes are stopped before the appender closes.
        sendTimer.cancel();
        super.close();
    }
}
