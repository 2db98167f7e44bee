package pl.com.fenvovex.fhome.rest.model;

import com.google.gson.annotations.SerializedName;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Base of the REST response models. Gson fills the subclasses straight from the JSON, so the body
 * carries no raw bytes of its own. StatusText holds "OK" or a server code such as "2001" or
 * "3001"; ProjectVersion is the version number as text.
 */
public class BaseResponseBody extends ResponseBody {

    @SerializedName("StatusText")
    private String statusText;

    @SerializedName("ProjectVersion")
    private String projectVersion;

    public String getStatusText() {
        return statusText;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    @Override
    public MediaType contentType() {
        return null;
    }

    @Override
    public long contentLength() {
        return 0;
    }

    @Override
    public BufferedSource source() {
        return new Buffer();
    }
}
