/*
 * Gathers every IAgentPlugin provider visible to java.util.ServiceLoader into a list, which
 * AgentContainer then wires and starts.
 */
package com.telvatec;

import com.telvatec.common.IAgentPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Loads all agent plugins registered through the ServiceLoader mechanism.
 */
class AgentLoader {
	static private final Logger LOG = LoggerFactory.getLogger( AgentLoader.class );

	List<IAgentPlugin> load() {
		List<IAgentPlugin> agents = new ArrayList<IAgentPlugin>();
		ServiceLoader<IAgentPlugin> sl = ServiceLoader.load( IAgentPlugin.class );
		// Providers are instantiated lazily as the iterator advances; with none registered the
		// returned list is simply empty.
		Iterator<IAgentPlugin> it = sl.iterator();
		while ( it.hasNext() ) {
			agents.add( it.next() );
		}
		
		LOG.debug("PluginLoader loaded {} plugins for interface {}", agents.size(), IAgentPlugin.class.getName());
		return agents;
	}
}
