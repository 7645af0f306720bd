/*
 * Receives activity results dispatched by PreferenceManager; returning true stops further
 * dispatch.
 */
package android.preference2;

import android.content.Intent;

public interface ActivityResultListener {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
