package ralroto.http;

import java.io.IOException;

/**
* Wrapper for all HTTP errors.
* 
* <P>This class, and it's subclasses, are designed to carry error codes along with exception
* details.
*/
class HttpException extends IOException {

  /**
   * Stays 0 when built by one of the constructors that takes no code.
   */
  int code = 0;

/**
* Construct exception with message.
* 
*  @param msg Message.
*/
  HttpException( final String msg ) {
    super( msg );
  }


/**
* Construct exception with message and cause.
* 
*  @param msg Message.
*  @param cause Cause.
*/
  HttpException( final String msg, final Throwable cause ) {
    super( msg );
    // The cause is attached after construction; initCause can be called only once, so it cannot be
    // replaced later.
    initCause( cause );
  }


/**
* Construct an exception with code and message.
*
*  @param code Code number.
*  @param msg Message.
*/
  HttpException( final int code, final String msg ) {
    // The code prefixes the message, e.g. code 404 with "Not Found" gives "404 Not Found".
    super( code + " " + msg );
    this.code = code;
  }


/**
* Construct an exception with code and message and cause.
*
*  @param code Code number.
*  @param msg Message.
*  @param cause Cause.
*/
  HttpException( final int code, final String msg, final Throwable cause ) {
    super( code + " " + msg );
    this.code = code;
    initCause( cause );
  }


/**
* Get code. Can be 0.
*
*  @return Code.
*/
  int getCode() {
    return code;
  }


}
