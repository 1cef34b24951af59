/*
 * Holds the settings of a remote source: top-level connection fields plus an optional list of
 * per-connection settings, along with a deep copy and a text rendering. clone and copy duplicate
 * the connection list, so edits to one copy do not reach the other. toString writes the settings
 * back as a "remote" tuple.
 */
package net.obnevex.jvmon.impl.remote;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceRemoteConfig extends JvmOnSourceConfig implements Cloneable {
   public String filter;
   public String url;
   public String transform;
   public String username;
   public String password;
   /**
    * Null when the source had no connections array, in which case visit builds one connection from
    * the fields above.
    */
   public List<JvmOnSourceRemoteConnectionConfig> connections;
   public String prefix;
   public String strip;
   public String endpoint;

   @Override
   public JvmOnSourceRemoteConfig clone() {
      JvmOnSourceRemoteConfig c = null;
      // super.clone copies the string fields and the list reference. The list is replaced below so
      // that the clone does not share it with this object.
      c = (JvmOnSourceRemoteConfig) super.clone();
      if (connections != null) {
         c.connections = new ArrayList<>();
         for (JvmOnSourceRemoteConnectionConfig c1 : connections) {
            // Each entry is copied as well, since entries have public mutable fields and would
            // otherwise be shared between the two configs.
            c.connections.add(c1.copy());
         }
      }
      return c;
   }

   @Override
   public JvmOnSourceRemoteConfig copy() {
      return clone();
   }

   @Override
   public String toString() {
      // Only non-null fields are written, password included, as named pairs in a fixed order. For
      // example, a config with only url set gives a remote tuple holding a single url pair.
      List<NElement> items = new ArrayList<>();
      if (url != null) {
         items.add(NElement.ofPair("url", NElement.ofString(url)));
      }
      if (username != null) {
         items.add(NElement.ofPair("username", NElement.ofString(username)));
      }
      if (password != null) {
         items.add(NElement.ofPair("password", NElement.ofString(password)));
      }
      if (filter != null) {
         items.add(NElement.ofPair("filter", NElement.ofString(filter)));
      }
      if (transform != null) {
         items.add(NElement.ofPair("transform", NElement.ofString(transform)));
      }
      if (prefix != null) {
         items.add(NElement.ofPair("prefix", NElement.ofString(prefix)));
      }
      if (strip != null) {
         items.add(NElement.ofPair("strip", NElement.ofString(strip)));
      }
      if (endpoint != null) {
         items.add(NElement.ofPair("endpoint", NElement.ofString(endpoint)));
      }
      if (connections != null) {
         List<NElement> conns = new ArrayList<>();
         for (JvmOnSourceRemoteConnectionConfig c : connections) {
            List<NElement> ci = new ArrayList<>();
            if (c.url != null) {
               ci.add(NElement.ofPair("url", NElement.ofString(c.url)));
            }
            if (c.username != null) {
               ci.add(NElement.ofPair("username", NElement.ofString(c.username)));
            }
            if (c.password != null) {
               ci.add(NElement.ofPair("password", NElement.ofString(c.password)));
            }
            if (c.filter != null) {
               ci.add(NElement.ofPair("filter", NElement.ofString(c.filter)));
            }
            if (c.transform != null) {
               ci.add(NElement.ofPair("transform", NElement.ofString(c.transform)));
            }
            if (c.prefix != null) {
               ci.add(NElement.ofPair("prefix", NElement.ofString(c.prefix)));
            }
            if (c.strip != null) {
               ci.add(NElement.ofPair("strip", NElement.ofString(c.strip)));
            }
            if (c.endpoint != null) {
               ci.add(NElement.ofPair("endpoint", NElement.ofString(c.endpoint)));
            }
            // Each connection becomes an object element under the same null-skipping rule. An
            // empty connection list still writes an empty connections array.
            conns.add(NElement.ofObject(ci.toArray(new NElement[0])));
         }
         items.add(NElement.ofPair("connections", NElement.ofArray(conns.toArray(new NElement[0]))));
      }
      return NElement.ofTuple("remote", items.toArray(new NElement[0])).toString();
   }
}
