// Stand-in for the QR-scanner integrator the app calls under the name v2.a_2: it starts a scan
// (an Activity for result, request code 49374) and parses the result that comes back. The camera
// scanner itself is a device; under Robolectric a test hands the result back with the scanned
// text in the extra SCAN_RESULT.
package v2;

import android.app.Activity;
import android.content.Intent;

public class a_2 {
    public static final int REQUEST_CODE = 49374;
    public static final String ACTION_SCAN = "v2.SCAN";
    public static final String EXTRA_FORMATS = "SCAN_FORMATS";
    public static final String EXTRA_PROMPT = "PROMPT_MESSAGE";
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    /** The scan result: the text the scanner read, or null. */
    public static class Result {
        private final String contents;

        public Result(String contents) {
            this.contents = contents;
        }

        public String a() {
            return contents;
        }
    }

    private final Activity activity;
    private final Intent intent = new Intent(ACTION_SCAN);

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /** Barcode formats to look for, e.g. "QR_CODE". */
    public a_2 l(String formats) {
        intent.putExtra(EXTRA_FORMATS, formats);
        return this;
    }

    /** Prompt shown by the scanner. */
    public a_2 n(String prompt) {
        intent.putExtra(EXTRA_PROMPT, prompt);
        return this;
    }

    /** Scanner options the app sets as flags; passed on to the scanner as they are. */
    public a_2 k(boolean value) {
        intent.putExtra("OPTION_K", value);
        return this;
    }

    public a_2 m(boolean value) {
        intent.putExtra("OPTION_M", value);
        return this;
    }

    public a_2 j(boolean value) {
        intent.putExtra("OPTION_J", value);
        return this;
    }

    /** Starts the scan; its result comes back to the activity's onActivityResult. */
    public void f() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Parses a result handed to onActivityResult: null when it is not the scanner's. */
    public static Result h(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new Result(null);
        }
        return new Result(data.getStringExtra(EXTRA_RESULT));
    }
}
