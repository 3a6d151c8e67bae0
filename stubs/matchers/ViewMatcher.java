package matchers;

import android.view.View;

/** Stand-in for the view test library's view matcher. */
public interface ViewMatcher {
  boolean matchesViewClass(View view);
}
