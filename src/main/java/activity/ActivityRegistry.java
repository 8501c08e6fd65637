package activity;

import activity.result.ActivityResultRegistry;

/** The activity's own activity-result registry. */
public class ActivityRegistry extends ActivityResultRegistry {
}
