package unnamed;

/**
 * What a screen is entered with. Screen.onEnter receives it; nothing is read from it.
 */
public final class EnterParams {
}
