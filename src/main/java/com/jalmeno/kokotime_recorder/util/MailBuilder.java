/*
 * Builds outgoing mail requests as JSON and posts them to a remote mail proxy. An instance gathers
 * fields into one JSONObject through its setters: subject, sender, recipient and body arrays each
 * end with the charset chosen in the constructor, and the attachment array has no charset.
 * buildMailJson then adds locale, type and the stored user address, and sendMail wraps the result
 * in a {"mail":[...]} envelope and hands it to post. The static builders produce the same envelope
 * as hand-assembled strings for support, test and registration mails. post encrypts and
 * Base64-encodes the payload, then returns the response body or an empty string.
 */
package com.jalmeno.kokotime_recorder.util;

import android.content.res.Resources;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailBuilder {
	
	private static final String MAIL_PROXY_URL = "https://mailproxy.example:443/kokotime_mail/mailProxy";
		
	/**
	 * Each setter replaces its key here, so a second call overwrites the first; a mail carries one
	 * sender, one recipient and one attachment.
	 */
	JSONObject json = new JSONObject();
	
	/**
	 * Set once in the constructor; buildMailJson refreshes the locale key but never recomputes
	 * this value.
	 */
	String charset = "";
	
	/**
	 * constructor
	 * @param  resources
	 * @throws JSONException
	 */
	public MailBuilder(Resources resources) throws JSONException {
		final Locale currentLocale = resources.getConfiguration().locale;
		json.put("locale", currentLocale.toString());
		
		// Only an exact ja_JP match selects ISO-2022-JP; a plain "ja" locale without a country
		// gets UTF-8.
		if (currentLocale.equals(Locale.JAPAN)) {
			charset = "ISO-2022-JP";
		}
		else {
			charset = "UTF-8";
		}
	}
	
	/**
	 * set subject
	 * @param subject
	 * @throws JSONException
	 */
	public void setSubject(String subject) throws JSONException {
		// Trimming before the length check makes a whitespace-only subject fall back to the
		// default text; a null subject throws NullPointerException here.
		subject = subject.trim();
		if (subject.length() == 0) {
			subject = "kokotime mail service";
		}
		
		final JSONArray subjects = new JSONArray();
		subjects.put(subject);
		subjects.put(charset);
		
		json.put("subjects", subjects);
	}
	
	/**
	 * set from and display name.
	 * @param from
	 * @param displayName
	 * @throws JSONException
	 */
	public void setFrom(String from, String displayName) throws JSONException {
		from = from.trim();
		// A null or blank display name falls back to the trimmed address, e.g. ("  a@b  ", " ")
		// stores ["a@b", "a@b", charset].
		if (displayName == null) {
			displayName = from;
		}
		else {
			displayName = displayName.trim();
			if (displayName.length() == 0) {
				displayName = from;
			}
		}
		final JSONArray froms = new JSONArray();
		froms.put(from);
		froms.put(displayName);
		froms.put(charset);
		
		json.put("froms", froms);
	}
	
	/**
	 * set recipient mail address
	 * @param recipient
	 * @param displayName
	 * @throws JSONException
	 */
	public void setRecipient(String recipient, String displayName) throws JSONException {
		// Same fallback as setFrom: the trimmed address doubles as the display name when none is
		// given.
		recipient = recipient.trim();
		if (displayName == null) {
			displayName = recipient;
		}
		else {
			displayName = displayName.trim();
			if (displayName.length() == 0) {
				displayName = recipient;
			}
		}
		
		final JSONArray recipients = new JSONArray();
		recipients.put(recipient);
		recipients.put(displayName);
		recipients.put(charset);
		
		json.put("recipients", recipients);
	}
	
	/**
	 * attach file.
	 * file is always zipped, and encrypted when needEncript is true.
	 * @param sourceFile
	 * @param attachmentFileName
	 * @param encryptPassword
	 * @throws net.lingala.zip4j.exception.ZipException
	 * @throws JSONException
	 */
	public void attachFile(File sourceFile, String attachmentFileName, String encryptPassword, boolean needEncript) throws net.lingala.zip4j.exception.ZipException, JSONException {
		
		attachmentFileName = attachmentFileName.trim();
		if (attachmentFileName.length() == 0) {
			attachmentFileName = "attach.zip";
		}
		
		// A null result means zipFileToBytes caught and logged an error; it is rethrown as
		// ZipException so the mail is not sent with an empty attachment.
		byte[] buf = zipFileToBytes(sourceFile, encryptPassword, needEncript);
		if (buf == null) {
			throw new net.lingala.zip4j.exception.ZipException();
		}
		
		// NO_WRAP keeps the Base64 text on one line. The text is about 4/3 the archive size, e.g.
		// 3000 bytes become 4000 characters.
		String encoded = Base64.encodeToString(buf, Base64.NO_WRAP);
		
		JSONArray attach = new JSONArray();
		attach.put(attachmentFileName);
		attach.put(encoded);
		
		json.put("attach", attach);
	}
	
	/**
	 * set mail text body and content type.
	 * @param text
	 * @param contentType
	 * @throws JSONException
	 */
	public void setMailText(String text, String contentType) throws JSONException {
		// Both arguments must be non-null; blank values fall back to the default text and to
		// "text/plain".
		text = text.trim();
		contentType = contentType.trim();
		if (text.length() == 0) {
			text = "kokotime mail service";
		}
		if (contentType.length() == 0) {
			contentType = "text/plain";
		}
		
		JSONArray mailtexts = new JSONArray();
		mailtexts.put(text);
		mailtexts.put(contentType);
		mailtexts.put(charset);

		json.put("mailtexts", mailtexts);
	}

	/**
	 * build json string as mail expression.  
	 * @param resources
	 * @param flag
	 * @return json string
	 * @throws JSONException
	 */
	public String buildMailJson(Resources resources, int flag) throws JSONException {
		// The locale is read again at build time, so the sent locale follows the current
		// configuration even if it changed after construction.
		final Locale currentLocale = resources.getConfiguration().locale;
		if (json.has("locale"))
			json.remove("locale");
		json.put("locale", currentLocale.toString());
		
		if (json.has("typ"))
			json.remove("typ");
		// The static builders send 1 for registration and 2 for test and support mails.
		json.put("typ", flag);
		
		String mailadrs = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");		
		json.put("kokotimeuser", mailadrs);
		
		return json.toString();
	}
	
	/**
	 * post json string to the mail proxy.
	 * @param resources
	 * @param flag
	 * @return response string
	 * @throws JSONException
	 */
	public String sendMail(Resources resources, int flag) throws JSONException {
		// This local string shadows the field; it wraps the single mail object in the same
		// envelope the static builders produce.
		String json = "{\"mail\":[" + buildMailJson(resources, flag) + "]}";
		return post(MAIL_PROXY_URL, json);
	}
	
	/**
	 * output to specified file.
	 * @param file
	 * @param text
	 */
	public static boolean writeToFile(File file, String text) {
		AppUtil.logDebug("MailBuilder", "File:" + file.getAbsolutePath());
		
		FileOutputStream fos = null;
		OutputStreamWriter out = null;
		PrintWriter pw = null;
		
		boolean success = false;

		try {
			// Passing false truncates an existing file instead of appending.
			fos = new FileOutputStream(file, false);
			// Always UTF-8, independent of the charset field.
			out = new OutputStreamWriter(fos, "UTF-8");
			pw = new PrintWriter(out);
			pw.write(text);
			pw.close();
			out.close();
			fos.close();
			// PrintWriter swallows IOExceptions, so checkError is the only way a write error
			// reaches the return value.
			success = !pw.checkError();
			AppUtil.logDebug("MailBuilder", "write complete");
		} catch (FileNotFoundException fnfe) {
			AppUtil.logException(fnfe);
		} catch (UnsupportedEncodingException uee) {
			AppUtil.logException(uee);
		} catch (IOException ioe) {
			AppUtil.logException(ioe);
		} finally {
			// Closing again covers exits through an exception; a repeated close on the success
			// path is harmless.
			if (pw != null) pw.close();
			if (out != null) {
				try { out.close(); } catch (Exception e) {/* noop */}
			}
			if (fos != null) {
				try { fos.close(); } catch (Exception e) {/* noop */}
			}
		}
		return success;
	}
	
	/**
	 * make a zip archive which has only one file, encrypted with
	 * the given password when needEncript is true.
	 * returns byte array of the archive.
	 * @param sourceFile
	 * @param encryptPassword
	 * @return byte[] of the archive, or null on failure
	 */
	private static byte[] zipFileToBytes(File sourceFile, String encryptPassword, boolean needEncript) {
		
		// The numeric codes go straight to zip4j; the password is applied only when encryption is
		// requested.
		net.lingala.zip4j.model.ZipParameters zipParams = new net.lingala.zip4j.model.ZipParameters();
		zipParams.setCompressionMethod(8);
		zipParams.setCompressionLevel(5);
		
		if (needEncript) {
			zipParams.setEncryptFiles(true);
			zipParams.setEncryptionMethod(99);
			zipParams.setAesKeyStrength(3);
			zipParams.setPassword(encryptPassword);
		}
		
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The archive is built entirely in memory, so the heap has to hold the finished archive.
        net.lingala.zip4j.io.ZipOutputStream zos = new net.lingala.zip4j.io.ZipOutputStream(baos);
        InputStream fis = null;
        byte[] readBuffer = null;
        
        try {
			// The entry name inside the archive comes from sourceFile, while attachFile's
			// attachmentFileName names only the archive itself.
			zos.putNextEntry(sourceFile, zipParams);
			
			fis = new FileInputStream(sourceFile);
			
			byte[] buff = new byte[4096];
			int readLen = -1;
			
			// Copies in 4096-byte chunks, e.g. a 10000-byte file is written as 4096, 4096 and 1808
			// bytes.
			while ((readLen = fis.read(buff)) != -1) {
				zos.write(buff, 0, readLen);
				AppUtil.logDebug("MailBuilder", "ZipOutputStream write:" + readLen);
			}			
			zos.closeEntry();
			fis.close();
			zos.close();
			zos.finish();
			
			// Nulling the streams after a successful close tells the finally block there is
			// nothing left to clean up.
			zos = null;
			
			baos.flush();
			// readBuffer stays null if any step before this throws, and attachFile turns that null
			// into ZipException.
			readBuffer = baos.toByteArray();
			
			baos.close();
			baos = null;
        }
        catch (net.lingala.zip4j.exception.ZipException ze) {
        	AppUtil.logException(ze);
        }
        catch (FileNotFoundException fnfe) {
        	AppUtil.logException(fnfe);
        }
        catch (IOException ioe) {
        	AppUtil.logException(ioe);
        }
        finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception e) {/* noop */}
			}
			if (zos != null) {
				try { zos.close(); zos.finish(); } catch (Exception e) {/* noop */}
			}
			if (baos != null) {
				try { baos.close(); } catch (Exception e) {/* noop */}
			}
        }
        return readBuffer;
	}

	/**
	 * send test mail to the given address.
	 * @param resources
	 * @param mailAdrs
	 * @param carrierName
	 * @return response string
	 */
	public static String sendTestMail(Resources resources, String mailAdrs, String carrierName) {
		// Returns post's result, so an empty string means the send failed or the proxy did not
		// answer with HTTP 200.
		String json = buildTestMailJson(resources, mailAdrs, carrierName);				
		return post(MAIL_PROXY_URL, json);
	}
	
	/**
	 * send registration mail via the mail proxy.
	 * @param resources
	 * @param mailAdrs
	 * @param carrierName
	 * @param externalMailadrs
	 * @return response string
	 */
	public static String sendRegistrationMail(Resources resources, String mailAdrs, String carrierName, String externalMailadrs) {
		String json = buildRegistrationMailJson(resources, mailAdrs, carrierName, externalMailadrs);
		return post(MAIL_PROXY_URL, json);
	}
	
	/**
	 * build mail json for support
	 * @param body
	 * @return json string
	 */
	public static String buildSupportMailJson(String body) {
		// Hand-built JSON in which only the body passes through JSONObject.quote; the rest are
		// literals. Locale and charsets are fixed to Japanese settings whatever the device locale
		// is.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"mail\":[");
		sb.append("{");
		sb.append("\"locale\":\"ja_JP\",");
		sb.append("\"typ\":2,");
		sb.append("\"froms\":[\"support@vendor.example\",\"kokotime_recorder\",\"ISO-2022-JP\"],");
		sb.append("\"recipients\":[\"support@vendor.example\",\"support_mail\",\"ISO-2022-JP\"],");
		sb.append("\"subjects\":[\"support_mail\",\"ISO-2022-JP\"],");
		sb.append("\"mailtexts\":[");
		sb.append(JSONObject.quote(body));
		sb.append(",\"text/plain\",\"ISO-2022-JP\"]");
		sb.append("}");
		sb.append("]");
		sb.append("}");
		return sb.toString();
	}
	
	private static String buildTestMailJson(Resources resources, String mailAdrs, String carrierName) {
		StringBuffer sb = new StringBuffer();
		final Locale currentLocale = resources.getConfiguration().locale;
		sb.append("{");
		sb.append("\"mail\":[");
		sb.append("{");
		sb.append("\"locale\":\"");
		// The branch is repeated at each locale-dependent field, so sender, recipient, subject and
		// body always agree on the language.
		if (currentLocale.equals(Locale.JAPAN)) {
			sb.append("ja_JP");
		}
		else {
			sb.append(currentLocale.toString());
		}
		sb.append("\",\"typ\":2,");
		if (currentLocale.equals(Locale.JAPAN)) {
			sb.append("\"froms\":[\"mail@mailproxy.example\",\"USBタイムレコーダー@ベンダー\",\"ISO-2022-JP\"],");
		}
		else {
			sb.append("\"froms\":[\"mail@mailproxy.example\",\"USBTimeClock@vendor\",\"US-ASCII\"],");
		}
		
		// JSONObject.quote adds the surrounding quotes and escapes the caller-supplied address.
		sb.append("\"recipients\":[" + JSONObject.quote(mailAdrs) + ",");
		
		if (currentLocale.equals(Locale.JAPAN)) {
			// In the non-Japanese branch the recipient name is tagged UTF-8 while the subject and
			// body are tagged US-ASCII.
			sb.append(JSONObject.quote("管理者@" + carrierName) + ",\"ISO-2022-JP\"],");
			sb.append("\"subjects\":[\"ココタイム・レコーダ　テスト　メール\",\"ISO-2022-JP\"],");
			sb.append("\"mailtexts\":[\"<html><h1>テストメール</h1></html>\",\"text/html\",\"ISO-2022-JP\"]");
		}
		else {
			sb.append(JSONObject.quote("administrator@" + carrierName) + ",\"UTF-8\"],");
			sb.append("\"subjects\":[\"kokotime.recorder test mail\",\"US-ASCII\"],");
			sb.append("\"mailtexts\":[\"<html><h1>test mail</h1></html>\",\"text/html\",\"US-ASCII\"]");
		}
		sb.append("}");
		sb.append("]");
		sb.append("}");
		
		return sb.toString();
	}
	
	private static String buildRegistrationMailJson(Resources resources, String mailAdrs, String carrierName, String externalMailadrs) {
		final Locale currentLocale = resources.getConfiguration().locale;
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"mail\":[");
		sb.append("{");
		sb.append("\"locale\":\"");
		if (currentLocale.equals(Locale.JAPAN)) {
			sb.append("ja_JP");
		}
		else {
			sb.append(currentLocale.toString());
		}
		// The structure matches the test mail apart from typ 1 and the recipient display name.
		sb.append("\",\"typ\":1,");
		if (currentLocale.equals(Locale.JAPAN)) {
			sb.append("\"froms\":[\"mail@mailproxy.example\",\"USBタイムレコーダー@ベンダー\",\"ISO-2022-JP\"],");
		}
		else {
			sb.append("\"froms\":[" + "\"mail@mailproxy.example\",\"USBTimeClock@vendor\",\"US-ASCII\"],");
		}
		
		sb.append("\"recipients\":[" + JSONObject.quote(mailAdrs) + ",");
		// The display name joins two caller values, e.g. "user" and "example" give "user@example".
		sb.append(JSONObject.quote(externalMailadrs + "@" + carrierName) + ",");
		if (currentLocale.equals(Locale.JAPAN)) {
			sb.append("\"ISO-2022-JP\"],");
			sb.append("\"subjects\":[\"ココタイム・レコーダ　登録　メール\",\"ISO-2022-JP\"],");
			sb.append("\"mailtexts\":[\"<html><h3><br/>このメールアドレスに打刻情報を送信いたします。</h3></html>\",\"text/html\",\"ISO-2022-JP\"]");
		}
		else {
			sb.append("\"UTF-8\"],");
			sb.append("\"subjects\":[\"kokotime.recorder registration mail\",\"US-ASCII\"],");
			sb.append("\"mailtexts\":[\"<html><h3>your time record will be send this mail account.</h3></html>\",\"text/html\",\"US-ASCII\"]");
		}
		sb.append("}");
		sb.append("]");
		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * encrypt the json and post it to the mail proxy.
	 * the url argument is only logged; the request always goes to the mail proxy.
	 * @return response body, or an empty string on failure
	 */
	public static String post(String url, String json) {
		InputStream is = null;
		HttpURLConnection connection = null;
		String response = "";

		AppUtil.logDebug("MailBuilder", "sendMail:" + url + " == " + json);
		
		try {
			// The JSON is encrypted as UTF-8 bytes and Base64-encoded, so the request body is
			// plain ASCII text.
			byte[] encrypted = Crypto.aes128Fixed(json.getBytes("UTF-8"));
			AppUtil.logDebug("MailBuilder", "sendMail AesEncrypt");
			String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
			AppUtil.logDebug("MailBuilder", "sendMail base64: " + encoded);
			
			// Base64 output is ASCII, so the default charset gives one byte per character and this
			// length matches the fixed-length streaming mode exactly.
			byte[] encodedBytes = encoded.getBytes();

			URL API_URL = new URL(MAIL_PROXY_URL);
			connection = (HttpURLConnection)API_URL.openConnection();
			
	        // Timeouts are in milliseconds: 30 seconds to connect and 60 seconds to read.
	        connection.setConnectTimeout(30000);
	        connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// Fixed-length mode requires exactly encodedBytes.length bytes to be written, which
			// the single write below does.
			connection.setFixedLengthStreamingMode(encodedBytes.length);
	        
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "plain/text;charset=UTF-8");
	        
	        OutputStream os = connection.getOutputStream();
	        os.write(encodedBytes);
	        os.close();
	        
			// Any status other than 200 leaves response empty, the same result as a network
			// failure.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream resp = new ByteArrayOutputStream();
				is = connection.getInputStream();
				
				int readSize = -1;
				byte[] buff = new byte[1024];
				
				// read returns -1 at end of stream and never 0 for a non-empty buffer, so this
				// ends the loop just as a check for -1 would.
				while ((readSize = is.read(buff)) > 0) {
					resp.write(buff, 0, readSize);
				}
				byte[] respBuf = resp.toByteArray();
				// The body is decoded with the platform default charset.
				response = new String(respBuf);
			}
		}
		catch (Exception e) {
			AppUtil.logException(e);
		}
		finally {
			// Runs on every path, so the response stream and the connection are released even
			// after an exception.
			AppUtil.closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}
}
