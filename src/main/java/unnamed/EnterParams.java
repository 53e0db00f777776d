package unnamed;

/**
 * What a screen is entered with. Screen.onEnter receives it; no caller reads anything from it yet.
 */
public final class EnterParams {
}
