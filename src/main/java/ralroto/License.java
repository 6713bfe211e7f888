/*
 * Holds a single version constant and nothing else.
 */
package ralroto;

/**
 * Version of the library, as sent in the User-Agent of the HTTP client.
 */
public class License {

  public static final String RALROTO_VERSION_MINOR = "1.0";
}
