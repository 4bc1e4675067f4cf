package node.security.kerberos;

/**
 * Runs each job of Kerberos once against the KDC that kdc.sh starts; args: user password.
 */
public class Example
{
    public static void main(String[] args)
    {
        javax.security.auth.Subject subject = Kerberos.login(args[0], args[1]);
        System.out.println("login: " + (subject == null ? null : new java.util.ArrayList<>(subject.getPrincipals())));

        // The acceptor keeps a replay cache, so every accept gets a fresh header.
        String header = Kerberos.createAuthHeader("client", args[0], "HTTP@localhost");
        System.out.println("server verifies: " + Kerberos.verifyAuthHeader("server", "Negotiate " + header));

        header = Kerberos.createAuthHeader("client", args[0], "HTTP@localhost");
        String token = Kerberos.getDelegateCreds("server", "Negotiate " + header, "HTTP@backend");
        System.out.println("backend verifies: " + Kerberos.verifyAuthHeader("backend", "Negotiate " + token));
    }
}
