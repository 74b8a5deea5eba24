// Stand-in of the host platform: hears list cells being packed.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent evt);
}
