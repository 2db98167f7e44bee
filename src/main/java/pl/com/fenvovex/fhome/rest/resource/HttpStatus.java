/*
 * Holds an HTTP status code, an optional message and a success flag. The constructor is private,
 * so instances come only from the nested Factory, and no setter changes them afterwards.
 */
package pl.com.fenvovex.fhome.rest.resource;

public class HttpStatus {

    private final int code;
    private final String message;
    private boolean isSuccess;

    private HttpStatus(int code, String message, boolean isSuccess) {
        this.code = code;
        this.message = message;
        this.isSuccess = isSuccess;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public String toString() {
        return "HttpStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", isSuccess=" + isSuccess +
                '}';
    }

    /**
     * Overloads that omit isSuccess set it to true, and overloads that omit message leave it null.
     * For example, get(404) yields code 404, a null message and isSuccess true. A failure must
     * therefore pass false explicitly.
     */
    public static class Factory{
        public static HttpStatus get(int code, String message){
            return new HttpStatus(code, message, true);
        }

        public static HttpStatus get(int code, boolean isSuccess){
            return new HttpStatus(code, null, isSuccess);
        }

        public static HttpStatus get(int code, String message, boolean isSuccess){
            return new HttpStatus(code, message, isSuccess);
        }

        public static HttpStatus get(int code){
            return new HttpStatus(code, null, true);
        }
    }
}
