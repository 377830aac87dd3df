package listpresenter;

/**
 * The presenter of the preset list screen.
 */
public interface PresetListPresenter {
}
