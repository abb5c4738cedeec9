package android.support.v4.app;

/**
 * Base for fragments that host child fragments. It lives in the support package so it can reach
 * Fragment's package-private state; support 27.0.2 already resets the child fragment manager of a
 * retained fragment on detach, so nothing needs overriding.
 */
public class NestingFragment extends Fragment {
}
