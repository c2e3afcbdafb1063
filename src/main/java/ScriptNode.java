/*
 * Models a tree of script nodes: each node carries an opcode, optional short arguments, an
 * optional Record payload and an ordered child array walked with a cursor. serialize saves a tree
 * by writing each child as a length-prefixed nested copy. The byte constructor restores it,
 * rebuilding the children and pointing them back at the new parent. The static factories build
 * single nodes, or one unlinked pair, and the Record type and slot indexes each one uses must fit
 * the Record count tables. Ids below 10000 come only from the id and byte constructors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScriptNode
{
	/**
	 * Nodes created at runtime get ids from 10000 to 32767, then from 10000 again, so an id fits the
	 * short that serialize writes. Deserialized nodes keep their stored id instead.
	 */
	public static int nextId = 10000;
	public int id;
	public int kind;
	public int subKind;
	public int[] intArgs;
	public int opcode;
	public Actor triggerA;
	public Actor triggerB;
	public int valueA;
	public int valueB;
	public Record data;
	public ScriptNode nextNode;
	/**
	 * Index of the child that currentChild returns; setCursor does not bound it, so callers check
	 * isCursorAtEnd or a null currentChild.
	 */
	public int cursor;
	public ScriptNode[] children;
	public ScriptNode parentNode;
	public int extra;
	public boolean completed;
	public int mode;
	public boolean flagB;
	public boolean flagC;
	/**
	 * Set only by insertChild, and only for the child being inserted; it is -1 otherwise.
	 */
	int parentIndex;

	public ScriptNode() {
		subKind = -1;
		valueA = -1;
		valueB = -1;
		extra = -1;
		mode = -1;
		parentIndex = -1;
		if (ScriptNode.nextId > Short.MAX_VALUE) {
			ScriptNode.nextId = 10000;
		}
		id = ScriptNode.nextId++;
	}
	/**
	 * Same defaults as the no-argument constructor, but keeps the given id and does not advance
	 * nextId.
	 */
	public ScriptNode(final int id) {
		subKind = -1;
		valueA = -1;
		valueB = -1;
		extra = -1;
		mode = -1;
		parentIndex = -1;
		this.id = id;
	}
	/**
	 * index must lie between 0 and the current child count, else arraycopy throws; inserting x at
	 * 1 into [a, b, c] gives [a, x, b, c]. With no children the index is ignored and the child
	 * goes at 0.
	 */
	public final void insertChild(final ScriptNode ch, final int index) {
		ch.parentNode = this;
		if (children == null) {
			ch.parentIndex = 0;
			children = new ScriptNode[] { ch };
			return;
		}
		final ScriptNode[] newChildren = new ScriptNode[children.length + 1];
		System.arraycopy(children, 0, newChildren, 0, index);
		System.arraycopy(children, index, newChildren, index + 1, children.length - index);
		newChildren[index] = ch;
		children = newChildren;
		ch.parentIndex = index;
	}
	public final void addChild(final ScriptNode ch) {
		insertChild(ch, (children == null) ? 0 : children.length);
	}
	/**
	 * Matches by reference and does nothing when the node is absent.
	 */
	public final void removeChild(final ScriptNode ch) {
		if (children == null || children.length == 0) {
			return;
		}
		int index = -1;
		for (int i = 0; i < children.length; ++i) {
			if (children[i] == ch) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			return;
		}
		removeChildAt(index);
	}
	/**
	 * Removing index 1 from [a, b, c] leaves [a, c]; the removed node keeps its parentNode and the
	 * cursor is not moved. Removing the last child leaves an empty array, not null, so childCount
	 * then gives 0.
	 */
	public final void removeChildAt(final int index) {
		if (children == null || children.length == 0) {
			return;
		}
		final ScriptNode[] old = children;
		children = new ScriptNode[children.length - 1];
		System.arraycopy(old, 0, children, 0, index);
		System.arraycopy(old, index + 1, children, index, old.length - index - 1);
	}
	public final void setCursor(final int newCursor) {
		cursor = newCursor;
	}
	public final int childCount() {
		if (children == null) {
			return 0;
		}
		return children.length;
	}
	public final ScriptNode currentChild() {
		if (children != null && cursor < children.length) {
			return children[cursor];
		}
		return null;
	}
	public final void advanceCursor() {
		++cursor;
	}
	/**
	 * Needs a non-null children array; with three children it turns true once the cursor reaches
	 * 3.
	 */
	public final boolean isCursorAtEnd() {
		return cursor > children.length - 1;
	}
	public final void resetCursor() {
		cursor = 0;
	}
	/**
	 * Reads the layout serialize writes, except that the two shorts after the opcode, which
	 * serialize fills with the next and parent node ids, land in valueA and valueB. A read error
	 * is swallowed and leaves later fields at their defaults.
	 */
	public ScriptNode(final byte[] bytes) {
		subKind = -1;
		valueA = -1;
		valueB = -1;
		extra = -1;
		mode = -1;
		parentIndex = -1;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new ByteArrayInputStream(bytes));
			id = stream.readShort();
			kind = stream.readByte();
			subKind = stream.readByte();
			byte argCount;
			if ((argCount = stream.readByte()) > 0) {
				intArgs = new int[argCount];
				for (int i = 0; i < intArgs.length; ++i) {
					intArgs[i] = stream.readShort();
				}
			} 
				opcode = stream.readByte();

				valueA = stream.readShort();
				valueB = stream.readShort();

			if (stream.readBoolean()) {
				// Lengths are read as signed shorts, so a record or child longer than 32767 bytes
				// does not read back.
				final byte[] recordBytes = new byte[stream.readShort()];
				stream.readFully(recordBytes);
				data = new Record(recordBytes);
			}
			short childCount;
			if ((childCount = stream.readShort()) > 0) {
				children = new ScriptNode[childCount];
				for (int i = 0; i < children.length; ++i) {
					final byte[] childBytes = new byte[stream.readShort()];
					stream.readFully(childBytes);
					children[i] = new ScriptNode(childBytes);
					// Only children get a parent link here; a restored root keeps a null
					// parentNode, and nextNode is never restored.
					children[i].parentNode = this;
				}
			}
			completed = stream.readBoolean();
			mode = stream.readByte();
			flagB = stream.readBoolean();
			// cursor and mode travel as single bytes, so they read back within -128 to 127.
			cursor = stream.readByte();
		} catch (Exception ex) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex2) {
				}
			}
		}
	}
	/**
	 * Returns an empty array, dropping the whole node, when either trigger actor is set or any
	 * direct child has an id below 10000. An empty array from a nested child is stored as a
	 * zero-length entry and reads back as a node with id 0.
	 */
	public final byte[] serialize() {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(buffer);
			out.writeShort(id);
			out.writeByte(kind);
			out.writeByte(subKind);
			if (intArgs != null) {
				out.writeByte(intArgs.length);
				for (int i = 0; i < intArgs.length; ++i) {
					out.writeShort(intArgs[i]);
				}
			} else {
				out.writeByte(0);
			}
				out.writeByte(opcode);

			if (triggerA != null) {
				return new byte[0];
			}
			if (triggerB != null) {
				return new byte[0];
			}
			if (nextNode != null) {
				out.writeShort(nextNode.id);
			} else {
				out.writeShort(-1);
			}
			if (parentNode != null) {
				out.writeShort(parentNode.id);
			} else {
				out.writeShort(-1);
			}
			if (data != null) {
				out.writeBoolean(true);
				// An empty array from toBytes still writes a length of 0, and reading it back
				// gives a Record of type 0 with no arrays.
				final byte[] recordBytes = data.toBytes();
				out.writeShort(recordBytes.length);
				out.write(recordBytes);
			} else {
				out.writeBoolean(false);
			}
			if (children != null) {
				out.writeShort(children.length);
				for (int i = 0; i < children.length; ++i) {
					if (children[i].id < 10000) {
						return new byte[0];
					}
					final byte[] childBytes = children[i].serialize();
					out.writeShort(childBytes.length);
					out.write(childBytes);
				}
			} else {
				out.writeShort(0);
			}
			out.writeBoolean(completed);
			out.writeByte(mode);
			out.writeBoolean(flagB);
			out.writeByte(cursor);
			final byte[] result = buffer.toByteArray();
			out.close();
			buffer.close();
			return result;
		} catch (Exception ex) {
			return new byte[0];
		}
	}
	/**
	 * Each factory assumes its Record type has enough slots in the count tables for the indexes it
	 * writes; a missing slot throws.
	 */
	public static ScriptNode createValueNode(final int value) {
		final ScriptNode result = new ScriptNode();
		final Record dat = new Record(17);
		dat.intValues[0] = value;
		result.data = dat;
		result.opcode = 18;
		return result;
	}
	public static ScriptNode createFlagNode(final int alignX, final boolean isLeft) {
		final ScriptNode result = new ScriptNode();
		final Record dat = new Record(12);
		dat.intValues[0] = 3;
		dat.intValues[4] = 11;
		dat.boolValues[1] = true;
		result.data = dat;
		result.opcode = 13;
		return result;
	}
	public static ScriptNode createIntNode(final int intVal) {
		final ScriptNode result = new ScriptNode();
		final Record dat = new Record(22);
		dat.intValues[0] = intVal;
		result.data = dat;
		result.opcode = 0;
		return result;
	}
	/**
	 * The two nodes come back unlinked, with the wait node first, so the caller decides where they
	 * go.
	 */
	public static ScriptNode[] createTimedPair(final long duration) {
		final ScriptNode waitNode = new ScriptNode();
		waitNode.opcode = 20;
		final ScriptNode longLiteralNode = new ScriptNode();
		final Record dat = new Record(21);
		dat.intValues[0] = 0;
		dat.longValues[0] = duration;
		longLiteralNode.data = dat;
		longLiteralNode.opcode = 19;
		return new ScriptNode[] { waitNode, longLiteralNode };
	}
	public static ScriptNode createPairNode(final int val1, final int val2) {
		final ScriptNode result = new ScriptNode();
		final Record dat = new Record(25);
		dat.intValues[0] = val1;
		dat.intValues[1] = val2;
		result.data = dat;
		result.opcode = 26;
		return result;
	}
	public static ScriptNode createTripleNode(final int a, final int b, final int c) {
		final ScriptNode node = new ScriptNode();
		final Record dat = new Record(2);
		dat.intValues[0] = a;
		dat.intValues[1] = b;
		dat.intValues[2] = c;
		node.data = dat;
		node.opcode = 0;
		return node;
	}
	/**
	 * Slot 5 always gets nodeId, and slot 6 gets it too only when placeBranch is set; otherwise
	 * slot 6 stays 0.
	 */
	public static ScriptNode createRichNode(final int typeCode, final int idA, final int idB, final boolean resetPos, final int nodeId, final boolean hasJump, final boolean placeBranch) {
		final ScriptNode node = new ScriptNode();
		final Record dat = new Record(14);
		dat.intValues[0] = 1;
		dat.boolValues[0] = false;
		dat.intValues[7] = 11;
		dat.boolValues[1] = true;
		if (placeBranch) {
			dat.intValues[6] = nodeId;
		}
		dat.intValues[1] = idA;
		dat.intValues[2] = idB;
		dat.intValues[5] = nodeId;
		node.data = dat;
		node.opcode = 15;
		return node;
	}
	public static ScriptNode createArrayNode(final int typeCode, final int[] srcList, final String[] nameList, final int dimension) {
		final ScriptNode node = new ScriptNode();
		// Without a name list the string table entry is empty, not null, so the record serializes.
		final String[] nameTable = nameList != null ? nameList : new String[0];
		final Record dat = new Record(5);
		dat.intValues[0] = typeCode;
		// Only one table is filled: the int list when given, else the name table.
		if (srcList != null) {
			dat.intTables[0] = srcList;
		} else {
			dat.stringTables[0] = nameTable;
		}
		dat.intValues[1] = dimension;
		node.data = dat;
		node.opcode = 10;
		return node;
	}
	/**
	 * paramA goes to slot 1 and paramB to slot 0, and no opcode is set, so it stays 0.
	 */
	public static ScriptNode createReversedNode(final int paramA, final int paramB) {
		final ScriptNode container  = new ScriptNode();
		final Record dat = new Record(34);
		dat.intValues[1] = paramA;
		dat.intValues[0] = paramB;
		container.data = dat;
		return container;
	}
}
