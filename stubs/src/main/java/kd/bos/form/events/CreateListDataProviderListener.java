// Stand-in of the host platform: hears that a list is creating its data provider.
package kd.bos.form.events;

public interface CreateListDataProviderListener {
    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
