/*
 * Tests call Kerberos login, context creation, header creation, verification and delegation, and
 * expect null rather than an exception on each failure. Each verification gets a header made just
 * for it, with "Negotiate " put in front first.
 */
package node.security.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSCredential;
import org.junit.Test;

/**
 * Runs against the real KDC that kdc.sh starts. The acceptor keeps a replay cache, so every
 * accept takes a fresh header.
 */
public class KerberosTest
{
    @Test
    public void loginGivesSubjectOnlyForRightPassword()
    {
        Subject subject = Kerberos.login("user1", "secret1");
        assertEquals("user1@EXAMPLE.COM", subject.getPrincipals().iterator().next().getName());
        // A wrong or null password yields null, not an exception.
        assertNull(Kerberos.login("user1", "wrong"));
        assertNull(Kerberos.login("user1", null));
    }

    @Test
    public void gssContextNeedsCredentialInSubject()
    {
        assertNotNull(Kerberos.getGSSContext(Kerberos.login("user1", "secret1"), GSSCredential.INITIATE_ONLY));
        // An empty Subject holds no credential, so no context is made.
        assertNull(Kerberos.getGSSContext(new Subject(), GSSCredential.INITIATE_ONLY));
    }

    @Test
    public void serverVerifiesHeaderMadeForIt()
    {
        String header = Kerberos.createAuthHeader("client", "user1", "HTTP@localhost");
        assertEquals("user1@EXAMPLE.COM", Kerberos.verifyAuthHeader("server", "Negotiate " + header));
    }

    @Test
    public void headerFailsForOtherServiceOrUnknownEntry()
    {
        String header = Kerberos.createAuthHeader("client", "user1", "HTTP@backend");
        assertNotNull(header);
        // The header targets HTTP@backend, so the "server" side rejects it.
        assertNull(Kerberos.verifyAuthHeader("server", "Negotiate " + header));
        // An unknown first argument gives null instead of a header.
        assertNull(Kerberos.createAuthHeader("nosuchentry", "user1", "HTTP@localhost"));
    }

    @Test
    public void backendVerifiesTokenMadeWithDelegatedCredential()
    {
        String header = Kerberos.createAuthHeader("client", "user1", "HTTP@localhost");
        String token = Kerberos.getDelegateCreds("server", "Negotiate " + header, "HTTP@backend");
        // Backend reports the original user, not the server that made the token.
        assertEquals("user1@EXAMPLE.COM", Kerberos.verifyAuthHeader("backend", "Negotiate " + token));
    }
}
