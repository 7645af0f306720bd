/*
 * Holds one plugin's configuration for a rule: description, plugin identity and state bundle.
 * serialize writes these with Java object serialization in a fixed order: description, label,
 * package, class, entry count, then key and value pairs. It then turns the bytes into a string
 * with StringCodec. deserialize decodes that string and reads the same order back, rebuilding a
 * typed Bundle. Failures in either direction are logged only under debug logging and never thrown.
 */
package com.torrovo.profiles.plugin;

import android.os.Bundle;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;
import com.torrovo.profiles.util.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class PluginSettings implements Configurable {
   /**
    * Non-null after setDescription, which maps null to an empty string.
    */
   String description = "";
   PluginInfo info;
   Bundle state;

   PluginSettings() {
   }

   PluginSettings(PluginInfo info) {
      this.info = info;
   }

   public final String getPackageName() {
      // Null until info is set by a constructor or by deserialize.
      return info != null ? info.component.getPackageName() : null;
   }

   @Override
   public final void setState(Bundle state) {
      this.state = state;
   }

   @Override
   public final void setDescription(String desc) {
      this.description = desc == null ? "" : desc;
   }

   public final String getLabel() {
      return info != null ? info.label : null;
   }

   final void deserialize(String paramsString) {
      try {
         byte[] buf = StringCodec.decode(paramsString);
         ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf));
         description = (String)ois.readObject();
         this.info = new PluginInfo((String)ois.readObject(), (String)ois.readObject(), (String)ois.readObject());
         // Cleared first so a saved count of zero leaves state null rather than an older bundle.
         this.state = null;
         int stateSize = ois.readInt();
         if(stateSize > 0) {
            final Bundle state = new Bundle(stateSize);
            this.state = state;
            // Reads exactly stateSize key and value pairs, matching the count serialize wrote.
            for(; --stateSize >= 0;) {
               String propertyKey = (String)ois.readObject();
               Object value = ois.readObject();
               if(value != null) {
                  if(Environment2.debugLogging) ProfileStorage.logDebug("Restoring plugin state:[" + propertyKey + "," + value + "]");
                  // Specific types are tried first because String, boxed numbers and arrays are
                  // also Serializable and would otherwise all go in through putSerializable.
                  // Serializable is the last fallback before the value is dropped.
                  if(value instanceof String) state.putString(propertyKey, (String)value);
                  else if(value instanceof Integer) state.putInt(propertyKey, (Integer)value);
                  else if(value instanceof Short) state.putShort(propertyKey, (Short)value);
                  else if(value instanceof Long) state.putLong(propertyKey, (Long)value);
                  else if(value instanceof Float) state.putFloat(propertyKey, (Float)value);
                  else if(value instanceof Double) state.putDouble(propertyKey, (Double)value);
                  else if(value instanceof Boolean) state.putBoolean(propertyKey, (Boolean)value);
                  else if(value instanceof boolean[]) state.putBooleanArray(propertyKey, (boolean[])value);
                  else if(value instanceof byte[]) state.putByteArray(propertyKey, (byte[])value);
                  else if(value instanceof String[]) state.putStringArray(propertyKey, (String[])value);
                  else if(value instanceof int[]) state.putIntArray(propertyKey, (int[])value);
                  else if(value instanceof long[]) state.putLongArray(propertyKey, (long[])value);
                  else if(value instanceof Byte) state.putByte(propertyKey, (Byte)value);
                  else if(value instanceof Serializable) state.putSerializable(propertyKey, (Serializable)value);
                  else {
                     if(Environment2.debugLogging) ProfileStorage.logDebug("Cannot restore state, unexpected value class:" + value.getClass());
                  }
               }
            }
         }
         ois.close();
      }
      catch(IOException ex) {
         // On failure, fields read before the error keep their new values; for example,
         // description may be updated while info stays as it was.
         if(Environment2.debugLogging) ProfileStorage.logException("Cannot restore plugin condition props", ex);
      }
      catch(ClassNotFoundException ex) {
         if(Environment2.debugLogging) ProfileStorage.logException("Cannot restore plugin condition props", ex);
      }
   }

   final String serialize() {
      try {
         // A missing bundle writes a count of zero and no pairs.
         boolean noState = state == null;
         ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
         ObjectOutputStream oos = new ObjectOutputStream(buf);
         oos.writeObject(description);
         oos.writeObject(info.label);
         oos.writeObject(info.component.getPackageName());
         oos.writeObject(info.component.getClassName());
         // Only serializable values are persisted, so only those are counted
         int stateSize = 0;
         if(!noState) {
            for(String key : state.keySet()) {
               // For a bundle with one String entry and one non-serializable entry the count is 1,
               // and only the String pair is written, so the count and the pairs stay in step for
               // deserialize.
               if(state.get(key) instanceof Serializable) stateSize++;
            }
         }
         oos.writeInt(stateSize);
         if(!noState) {
            for(String key : state.keySet()) {
               Object serializable = state.get(key);
               if(serializable instanceof Serializable) {
                  if(Environment2.debugLogging) ProfileStorage.logDebug("Persisting plugin state:[" + key + "," + serializable + "]");
                  oos.writeObject(key);
                  oos.writeObject(serializable);
               }
            }
         }
         oos.close();
         // The bytes are turned into a string so the settings can travel inside the rule's params
         // text.
         return StringCodec.encode(buf.toByteArray());
      }
      catch(IOException ex) {
         if(Environment2.debugLogging) ProfileStorage.logException("Cannot persist plugin condition props", ex);
      }
      // Null tells the caller that writing failed.
      return null;
   }
}
