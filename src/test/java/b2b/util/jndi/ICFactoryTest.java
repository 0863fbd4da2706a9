/*
 * Checks that every new InitialContext sees the same bindings: the objects configured in the file
 * named by merchant-config, and whatever a test binds at run time.
 */
package b2b.util.jndi;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import b2b.platform.base.QueueManager;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The platform's JNDI context: bindings from the merchant-config file, shared by every InitialContext.
 */
public class ICFactoryTest {

	@BeforeAll
	static void config() {
		// Set before the first InitialContext is made, since the configured bindings are read from
		// this file.
		System.setProperty("merchant-config", "config/ServerConfig.xml");
	}

	@Test
	void configuredBindingsAndBindAreSeenByEveryContext() throws Exception {
		InitialContext ctx = new InitialContext();
		assertInstanceOf(QueueManager.class, ctx.lookup("QueueManager"));
		assertInstanceOf(Hashtable.class, ctx.lookup("tablaColas"));
		Object processor = new Object();
		ctx.bind("ICFactoryTest-instance", processor);
		assertSame(processor, new InitialContext().lookup("ICFactoryTest-instance"));
		// A bound name holds for every context, so binding it again through another context fails;
		// hence a name no other test uses.
		assertThrows(NameAlreadyBoundException.class, () -> new InitialContext().bind("ICFactoryTest-instance", "otro"));
	}

	@Test
	void unboundNameLooksUpAsNull() throws Exception {
		// Unlike the usual JNDI NameNotFoundException, an unknown name gives null here.
		assertNull(new InitialContext().lookup("nadie/aqui"));
	}
}
