/*
 * Checks that a directory given the engine's directory as a peer answers searches and listings
 * with the engine's entries. It also checks that a second address for that same directory becomes
 * a second peer that stays after refreshes find nothing new.
 */
package rrmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import command.EngineFixture;

import config.DirectoryConfig;

import java.net.URI;
import java.util.Collection;

import org.junit.Test;

/**
 * The engine's directory, and a peer directory that asks it.
 */
public class DirectoryTest {

	@Test
	public void peerDirectoryAsksTheEnginesDirectory() throws Exception {
		DirectoryInterface engine = (DirectoryInterface) EngineFixture.services().get("directory");
		Collection<URI> found = engine.search("tjm.SchedulerInterface");
		assertEquals(1, found.size());
		assertEquals("/tjm.SchedulerInterface", found.iterator().next().getPath());

		Directory peer = new Directory(new DirectoryConfig());
		// The second URI is the engine's directory at port 10000; after this the peer lists one
		// peer, and its answers match the engine's.
		peer.setURI("rrmi://localhost:1/rrmi.DirectoryInterface", "rrmi://localhost:10000/rrmi.DirectoryInterface");
		assertEquals(1, peer.getPeers(null).size());
		assertEquals(found, peer.search("tjm.SchedulerInterface"));
		assertTrue(peer.getContents(null).containsAll(engine.getContents(null)));

		// a second peer; after two refreshes neither brings anything new, and both stay
		peer.getContents("rrmi://127.0.0.1:10000/rrmi.DirectoryInterface");
		peer.search("no.SuchInterface");
		peer.search("no.SuchInterface");
		assertEquals(2, peer.getPeers(null).size());
	}
}
