package stubs.server;

/** The server stand-in's routes for mobile banking, recharge, global recharge and global banking. */
class TopUpRoutes {
    static void register(Server server) {
    }
}
