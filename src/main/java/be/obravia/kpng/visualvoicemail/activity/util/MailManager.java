package be.obravia.kpng.visualvoicemail.activity.util;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails log files to the fixed TO address over SMTP on port 25, with no authentication. STARTTLS
 * is required, so the logs never travel unencrypted.
 */
public class MailManager {


	private static MailManager mInstance;

	/**
	 * Creates the single instance on first call.
	 */
	public static MailManager getInstance() {

		if ( mInstance == null ) {
			mInstance = new MailManager();
		}
		return mInstance;
	}

	private MailManager() {

	}



	public static final String FROM = "logs@mailer.example";
	public static final String TO = "logs@mailer.example";
	public static final String SUBJECT = "";
	public static final String HOST = "smtp.mailer.example";
	public static final String SMTP_PORT = "25";


	/**
	 * Sends a mail with the given attachments to the TO address
	 * @param attachments the files to attach
	 * @param filenames the file names to use for the attachments
	 * @return whether the mail was sent
	 */
	public Boolean sendMail(File attachments[], String[] filenames) {


		Properties props = new Properties();
		props.put("mail.smtp.host", HOST);
		props.put("mail.smtp.auth", "false");
		// Makes JavaMail print the SMTP exchange to its debug output.
		props.put("mail.debug", "true");
		props.put("mail.smtp.port", SMTP_PORT);
		props.put("mail.smtp.socketFactory.port", SMTP_PORT);
		props.put("mail.smtp.starttls.enable", true);
		props.put("mail.smtp.starttls.required", true);
		props.put("mail.smtp.localhost","MAILCLIENT");
		props.put("mail.smtp.socketFactory.fallback", "false");

		// getDefaultInstance returns the shared default session. Properties given on later calls
		// do not replace those of the first call.
		Session session = Session.getDefaultInstance(props);

		try
		{
			MimeMessage message = new MimeMessage(session);
			
			message.setFrom(new InternetAddress(FROM));
			
			// Compose text msg
			BodyPart messageBodyPart = new MimeBodyPart();
			// Now set the actual message
			messageBodyPart.setText("");
			// Create a multipart message
			Multipart multipart = new MimeMultipart();
			// Set text message part
			multipart.addBodyPart(messageBodyPart);

			// filenames is indexed in step with attachments, so it needs at least as many entries.
			// With no attachments, only the empty text part is sent.
			for ( int i = 0; i < attachments.length; i++ ) {
				File attachment = attachments[i];

				String filename = filenames[i];
				// Attachment part

				messageBodyPart = new MimeBodyPart();

				// The file is read when the message is written out during send. A missing file
				// shows up as an exception there, not here.
				DataSource source = new FileDataSource(attachment);
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(filename);
				multipart.addBodyPart(messageBodyPart);
			}
			// Send the complete message parts
			message.setContent(multipart);
			message.setRecipients(Message.RecipientType.TO,InternetAddress.parse(TO));
			message.setSubject(SUBJECT);
			Transport.send(message);
			return true;
		}
		catch (Exception e) {
			// Every failure is logged and reported as false. This method never throws.
			ServiceProvider.get(LoggingService.class).log(this, e);
			return false;
		}
	}
}
