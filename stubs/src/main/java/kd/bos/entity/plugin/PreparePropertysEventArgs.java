// Stand-in event in which operation plug-ins name the fields they read (the host loads all fields).
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
