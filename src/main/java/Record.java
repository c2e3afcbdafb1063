/*
 * Holds one typed bundle of ints, int tables, longs, strings, string tables and booleans, plus
 * links to two actors and two script nodes, and converts it to and from a byte array. The static
 * count arrays, indexed by typeId, decide which groups exist and how long they are. They must be
 * filled before any Record is built, since every constructor reads them through allocateArrays.
 * toBytes and the byte constructor walk the groups in the same order, so both must change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Record
{
   /**
    * Indexes every static count array, so it must be a valid index into each.
    */
   public int typeId;
   /**
    * indexA and indexB hold node ids read back from bytes; -1 means no node was stored or reading
    * stopped before them.
    */
   public int indexA = -1;
   public int indexB = -1;
   public int[] intValues;
   public int[][] intTables;
   public long[] longValues;
   public String[] stringValues;
   public String[][] stringTables;
   public boolean[] boolValues;
   public Actor primaryRef;
   public Actor secondaryRef;
   public ScriptNode primaryNode;
   public ScriptNode secondaryNode;
   /**
    * Each count array gives, per typeId, how many slots a group gets; a count of 0 or less leaves
    * that group null.
    */
   public static byte[] intCounts;
   public static byte[] nestedIntCounts;
   public static byte[] longCounts;
   public static byte[] stringCounts;
   public static byte[] stringArrayCounts;
   public static byte[] boolCounts;

   public Record(int typeId)
   {
      this.typeId = typeId;
      this.allocateArrays();
   }

   public Record(int typeId, Actor primaryRef)
   {
      this(typeId);
      this.primaryRef = primaryRef;
   }

   public Record(int typeId, Actor primaryRef, Actor secondaryRef)
   {
      this(typeId, primaryRef);
      this.secondaryRef = secondaryRef;
   }

   public Record(int typeId, ScriptNode primaryNode)
   {
      this(typeId);
      this.primaryNode = primaryNode;
   }

   /**
    * Rebuilds a record from toBytes output. Any read error, including short input or an
    * out-of-range typeId, is swallowed and leaves the fields not yet read at their defaults; for
    * an empty array that means typeId 0, no arrays and both indexes -1.
    */
   public Record(byte[] bytes)
   {
      DataInputStream stream = null;

      try
      {
         stream = new DataInputStream(new ByteArrayInputStream(bytes));
         this.typeId = stream.readInt();
         this.allocateArrays();
         int j;
         int i;
         if(this.intValues != null)
         {
            for(i = 0; i < this.intValues.length; ++i)
            {
               this.intValues[i] = stream.readInt();
            }
         }

         if(this.intTables != null)
         {
            for(i = 0; i < this.intTables.length; ++i)
            {
               // Row lengths come from the data, not from the count arrays.
               this.intTables[i] = new int[stream.readByte()];

               for(j = 0; j < this.intTables[i].length; ++j)
               {
                  this.intTables[i][j] = stream.readInt();
               }
            }
         }

         if(this.longValues != null)
         {
            for(i = 0; i < this.longValues.length; ++i)
            {
               this.longValues[i] = stream.readLong();
            }
         }

         if(this.stringValues != null)
         {
            for(i = 0; i < this.stringValues.length; ++i)
            {
               this.stringValues[i] = stream.readUTF();
            }
         }

         if(this.stringTables != null)
         {
            for(i = 0; i < this.stringTables.length; ++i)
            {
               this.stringTables[i] = new String[stream.readByte()];

               for(j = 0; j < this.stringTables[i].length; ++j)
               {
                  this.stringTables[i][j] = stream.readUTF();
               }
            }
         }

         if(this.boolValues != null)
         {
            for(i = 0; i < this.boolValues.length; ++i)
            {
               this.boolValues[i] = stream.readBoolean();
            }
         }

         // These shorts are the ids toBytes wrote for primaryNode and secondaryNode; they stay
         // plain numbers and are not turned back into node links.
         this.indexA = stream.readShort();
         this.indexB = stream.readShort();
      }
      catch (Exception readError)
      {
         ;
      }
      finally
      {
         if(stream != null)
         {
            try
            {
               stream.close();
            }
            catch (Exception closeError)
            {
               ;
            }
         }

      }

   }

   /**
    * Only the outer arrays of the two table groups are sized here; their rows stay null until the
    * caller or the byte constructor fills them.
    */
   private void allocateArrays()
   {
      if(intCounts[this.typeId] > 0)
      {
         this.intValues = new int[intCounts[this.typeId]];
      }

      if(nestedIntCounts[this.typeId] > 0)
      {
         this.intTables = new int[nestedIntCounts[this.typeId]][];
      }

      if(longCounts[this.typeId] > 0)
      {
         this.longValues = new long[longCounts[this.typeId]];
      }

      if(stringCounts[this.typeId] > 0)
      {
         this.stringValues = new String[stringCounts[this.typeId]];
      }

      if(stringArrayCounts[this.typeId] > 0)
      {
         this.stringTables = new String[stringArrayCounts[this.typeId]][];
      }

      if(boolCounts[this.typeId] > 0)
      {
         this.boolValues = new boolean[boolCounts[this.typeId]];
      }

   }

   /**
    * Writes the layout the byte constructor reads. A null table row or null string throws, and the
    * catch then returns an empty array, as is also done when either actor link is set.
    */
   public final byte[] toBytes()
   {
      try
      {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(this.typeId);

         if(this.intValues != null)
         {
            for(int i = 0; i < this.intValues.length; ++i)
            {
               out.writeInt(this.intValues[i]);
            }
         }

         if(this.intTables != null)
         {
            for(int i = 0; i < this.intTables.length; ++i)
            {
               // The length is written as one byte, so a row of 300 entries is stored as 44; rows
               // must stay within 0 to 127 entries to match the signed read.
               out.writeByte(this.intTables[i].length);

               for(int j = 0; j < this.intTables[i].length; ++j)
               {
                  out.writeInt(this.intTables[i][j]);
               }
            }
         }

         if(this.longValues != null)
         {
            for(int i = 0; i < this.longValues.length; ++i)
            {
               out.writeLong(this.longValues[i]);
            }
         }

         if(this.stringValues != null)
         {
            for(int i = 0; i < this.stringValues.length; ++i)
            {
               out.writeUTF(this.stringValues[i]);
            }
         }

         if(this.stringTables != null)
         {
            for(int i = 0; i < this.stringTables.length; ++i)
            {
               out.writeByte(this.stringTables[i].length);

               for(int j = 0; j < this.stringTables[i].length; ++j)
               {
                  out.writeUTF(this.stringTables[i][j]);
               }
            }
         }

         if(this.boolValues != null)
         {
            for(int i = 0; i < this.boolValues.length; ++i)
            {
               out.writeBoolean(this.boolValues[i]);
            }
         }

         // Actors are never written, so a record that links one yields an empty array rather than
         // a partial one.
         if(this.primaryRef == null && this.secondaryRef == null)
         {
            if(this.primaryNode != null)
            {
               out.writeShort(this.primaryNode.id);
            }
            else
            {
               // -1 marks a missing node, matching the initial value of indexA and indexB.
               out.writeShort(-1);
            }

            if(this.secondaryNode != null)
            {
               out.writeShort(this.secondaryNode.id);
            }
            else
            {
               out.writeShort(-1);
            }

            byte[] result = buffer.toByteArray();
            out.close();
            buffer.close();
            return result;
         }
         else
         {
            return new byte[0];
         }
      }
      catch (Exception writeError)
      {
         return new byte[0];
      }
   }
}
