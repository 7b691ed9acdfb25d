package stubs.server;

/** The server stand-in's routes for sign-up, login, forgotten password and PIN. */
class AuthRoutes {
    static void register(Server server) {
    }
}
