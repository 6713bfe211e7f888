/*
 * Declares one hook that receives the peer and the request and may throw IOException.
 */
package ralroto.http;

import java.io.IOException;

/**
 * Told when the body of a response has been read to its end.
 */
interface HttpCallback {

  void requestComplete( HttpPeer peer, HttpRequest request ) throws IOException;
}
