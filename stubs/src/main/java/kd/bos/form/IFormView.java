// Stand-in of the host platform: what a form plug-in sees of its view.
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Declares only a few of the methods that the platform's view interface offers.
 */
public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showErrorNotification(String text);

    void showTipNotification(String text);

    void showForm(FormShowParameter parameter);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> config);

    void returnDataToParent(Object data);

    void close();
}
