package e;

import g.h_2;

/** The activity's own activity-result registry. */
public class l_2 extends h_2 {
}
