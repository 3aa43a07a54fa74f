/*
 * Stand-in for the downloaded client: the real app.login.applications.DPS inside app_login_client.jar is outside
 * this project. This one only prints each argument that it was started with. The build packs it into
 * target/codebase/app_login_client.jar.
 */
package app.login.applications;

public class DPS {
    public static void main(String[] args) {
        for (String arg : args) {
            System.out.println("DPS stand-in received: " + arg);
        }
    }
}
