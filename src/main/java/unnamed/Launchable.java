package unnamed;

/**
 * Something that can be started once the user has answered the test label question.
 */
public interface Launchable {
    public void launch();
}
