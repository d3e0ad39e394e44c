/*
 * Holds two resource ids that WebBuilder.build passes to AgentWeb's main-frame error view.
 */
package base.app.lib.ui.web.error;

/**
 * The layout shown on a main-frame error, and the id of its view that reloads the page.
 */
public class ErrorViewConfig {
    private final int layoutRes;
    /**
     * The view in that layout whose click reloads the page.
     */
    private final int clickId;

    public ErrorViewConfig(int layoutRes, int clickId) {
        this.layoutRes = layoutRes;
        this.clickId = clickId;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    public int getClickId() {
        return clickId;
    }
}
