// Stand-in for the host framework's plugin: an interface that Spring beans implement to add to a
// screen or service.
package cn.cerc.mis.plugins;

public interface Plugin {
}
