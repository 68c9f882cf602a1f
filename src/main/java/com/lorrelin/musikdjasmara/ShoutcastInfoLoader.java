package com.lorrelin.musikdjasmara;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the listener stats of a live stream from its SHOUTcast server's /7.html, at the stream's
 * host and port. The page body is "current,status,peak,max,unique,bitrate,song title" (the title
 * may hold commas), plain or inside &lt;body&gt;.
 * <p>
 * On success the listener gets onResult(stats). On failure it gets onError(streamUrl, code) and
 * then onResult(ListenerStats.empty()), so the item is still shown: code is -1 when the server
 * does not answer, -3 when its answer cannot be parsed, and the HTTP status for an answer other
 * than 200. Nothing is reported after cancel.
 */
final class ShoutcastInfoLoader extends TrackInfoLoader<String, ListenerStats> {

    interface StatsListener {
        void onResult( ListenerStats stats );

        void onError( String url, int code );
    }

    private static final int ERROR_NO_ANSWER = -1;
    private static final int ERROR_BAD_ANSWER = -3;

    private static final int TIMEOUT_MILLIS = 5000;
    // The page is one short line; a server that sends more (the stream itself) is cut off here.
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile( "<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    private final StatsListener listener;
    private String streamUrl;
    private int errorCode;

    ShoutcastInfoLoader( StatsListener listener ) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground( String... params ) {
        streamUrl = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL( streamUrl );
            URL pageUrl = new URL( stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html" );
            connection = (HttpURLConnection)pageUrl.openConnection();
            connection.setConnectTimeout( TIMEOUT_MILLIS );
            connection.setReadTimeout( TIMEOUT_MILLIS );
            // SHOUTcast servers send the stream rather than the page to clients that are not
            // browsers.
            connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
            int responseCode = connection.getResponseCode();
            if ( responseCode != HttpURLConnection.HTTP_OK ) {
                errorCode = responseCode;
                return null;
            }
            page = readPage( connection );
        } catch ( IOException e ) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if ( connection != null ) {
                connection.disconnect();
            }
        }
        ListenerStats stats = parse( page );
        if ( stats == null ) {
            errorCode = ERROR_BAD_ANSWER;
        }
        return stats;
    }

    @Override
    protected void onPostExecute( ListenerStats stats ) {
        if ( stats == null ) {
            listener.onError( streamUrl, errorCode );
            stats = ListenerStats.empty();
        }
        listener.onResult( stats );
    }

    private static String readPage( HttpURLConnection connection ) throws IOException {
        StringBuilder page = new StringBuilder();
        try ( Reader reader = new InputStreamReader( connection.getInputStream(), StandardCharsets.UTF_8 )) {
            char[] buffer = new char[1024];
            int count;
            while ( page.length() < MAX_PAGE_CHARS && ( count = reader.read( buffer )) != -1 ) {
                page.append( buffer, 0, count );
            }
        }
        return page.toString();
    }

    /**
     * Null when the page does not hold six numbers and a title.
     */
    private static ListenerStats parse( String page ) {
        Matcher body = BODY.matcher( page );
        String text = body.find() ? body.group( 1 ) : page;
        String[] fields = text.trim().split( ",", 7 );
        if ( fields.length < 7 ) {
            return null;
        }
        try {
            return new ListenerStats(
                    Integer.parseInt( fields[0].trim() ),
                    Integer.parseInt( fields[1].trim() ),
                    Integer.parseInt( fields[2].trim() ),
                    Integer.parseInt( fields[3].trim() ),
                    Integer.parseInt( fields[4].trim() ),
                    Integer.parseInt( fields[5].trim() ),
                    fields[6] );
        } catch ( NumberFormatException e ) {
            return null;
        }
    }
}
