/*
 * Sends a single multipart/form-data POST and wraps the reply in a NetResponse. The request holds
 * a UTF-8 text part named CONTENT, then a file part read from a local path, then the closing
 * boundary. writeTextPart writes the first part, and postMultipart writes the file part and the
 * terminator itself, all with the same boundary. The reply keeps the HTTP status and, only for
 * 200, the UTF-8 body. It returns null when the URL is malformed or any I/O fails.
 */
package com.dramenex.koc.utils.api;

import com.dramenex.lib.net.NetResponse;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class MultipartUploader {
    MultipartUploader() {
    }

    /**
     * Returns null if an exception occurs before the status code is read. It returns a NetResponse
     * with no body for any status other than 200.
     */
    public static NetResponse postMultipart(String imagePath, String jsonString, String fullUrl) {
        DataOutputStream dos = null;
        NetResponse response = null;

        try {
            // The current time in hex serves as the multipart boundary
            String timestampHex = Long.toHexString(System.currentTimeMillis());
            URL url = new URL(fullUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + timestampHex);
            dos = new DataOutputStream(connection.getOutputStream());
            writeTextPart(dos, "CONTENT", jsonString, timestampHex);
            // Only the last path segment is sent as the filename. writeBytes keeps just the low
            // byte of each char, so non-ASCII names are not sent intact.
            String filename = (new File(imagePath)).getName();
            dos.writeBytes("--" + timestampHex + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"filename\";filename=\"" + filename + "\"\r\n");
            dos.writeBytes("Content-Type: application/octet-stream\r\n");
            dos.writeBytes("Content-Transfer-Encoding:base64\r\n");
            dos.writeBytes("\r\n");
            FileInputStream fis = new FileInputStream(imagePath);
            try {
                // The chunk size follows available(), capped at 1024. For example, a 2500-byte
                // file is copied as 1024, 1024 and 452 bytes. Then available() is 0, the
                // zero-length read returns 0, and the loop stops.
                int bufferSize = Math.min(fis.available(), 1024);
                byte[] buffer = new byte[bufferSize];
                for(int bytesRead = fis.read(buffer, 0, bufferSize); bytesRead > 0; bytesRead = fis.read(buffer, 0, bufferSize)) {
                    dos.write(buffer, 0, bytesRead);
                    bufferSize = Math.min(fis.available(), 1024);
                    buffer = new byte[bufferSize];
                }
            } finally {
                fis.close();
            }

            // The CRLF ends the file data before the closing boundary, which carries the trailing
            // "--" that terminates the multipart body.
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + timestampHex + "--\r\n");
            dos.flush();
            // getResponseCode completes the request and blocks until the server replies.
            int responseCode = connection.getResponseCode();
            response = new NetResponse();
            response.setStatusCode(responseCode);
            if (responseCode == 200) {
                InputStream is = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                StringBuilder sb = new StringBuilder();

                int ch;
                // Decodes the body one char at a time into the builder until end of stream.
                while((ch = reader.read()) != -1) {
                    sb.append((char)ch);
                }

                response.setBody(sb.toString());
            }

            dos.close();

            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on the exception paths as well. On the normal path it was already
            // closed above.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return response;
    }

    /**
     * Writes one part: the boundary line, the headers, a blank line, then the value encoded as
     * UTF-8 followed by CRLF. The boundary and name go through writeBytes, so they must be ASCII.
     */
    private static void writeTextPart(DataOutputStream dos, String name, String value, String boundary) throws IOException {
        dos.writeBytes("--" + boundary + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        dos.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
        dos.writeBytes("\r\n");
        dos.write((value + "\r\n").getBytes("UTF-8"));
    }
}
