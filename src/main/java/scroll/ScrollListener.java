/*
 * Single-method callback that carries the new greatest percentage and a Bundle of extras.
 */
package scroll;

import android.os.Bundle;

/** Told when the greatest scroll percentage reached grows; handed in by the caller. */
public interface ScrollListener {
    void onGreatestScrollPercentageIncreased(int percentage, Bundle extras);
}
