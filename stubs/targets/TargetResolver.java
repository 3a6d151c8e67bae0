package targets;

import views.ViewTarget;

/** Stand-in for the view test library's target resolver. */
public interface TargetResolver {
  Object resolveTarget(ViewTarget target);
}
