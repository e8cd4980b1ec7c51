// Stand-in for the ksoap2 library's HttpTransportSE: POSTs a SOAP 1.1 envelope to a
// service URL with HttpURLConnection and hands the answer to the envelope.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.SAXException;

public class HttpTransportSE
{
	private static final int TIMEOUT_MS = 20000;

	private final String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/** Sends envelope.bodyOut; throws on an HTTP error status or a soap Fault (with the fault string). */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException
	{
		byte[] request = envelope.writeRequest().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			try
			{
				out.write(request);
			} finally
			{
				out.close();
			}

			int status = connection.getResponseCode();
			boolean ok = status >= 200 && status < 300;
			String httpError = "HTTP " + status + " " + connection.getResponseMessage();
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
			{
				throw new IOException(httpError);
			}
			try
			{
				// a Fault (usually sent with status 500) throws here with its fault string
				envelope.readResponse(in);
			} catch (SAXException e)
			{
				throw new IOException(ok ? "unreadable SOAP answer" : httpError, e);
			} finally
			{
				in.close();
			}
			if (!ok)
			{
				throw new IOException(httpError);
			}
		} finally
		{
			connection.disconnect();
		}
	}
}
