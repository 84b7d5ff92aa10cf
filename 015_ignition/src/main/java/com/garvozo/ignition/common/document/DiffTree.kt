/*
 * Presents a list formed by overlaying index-keyed edits on a read-only backing list, without
 * copying that list. Inserts, updates and deletes become nodes of a self-balancing binary search
 * tree keyed by logical position. Each node's offset records how far backing indexes are shifted
 * from that point, so a read finds the nearest node at or before the index and either returns its
 * element or reads the backing list at the shifted index. Every edit goes through insert, which
 * shifts the keys and offsets of later nodes, merges nodes that land on the same key and
 * rebalances with AVL rotations.
 */
package com.garvozo.ignition.common.document

import java.io.Serial
import java.io.Serializable

/** A [DiffTree] is a tree that represents differences between two lists.
 * These differences can be an insertion at a specific index, a deletion, an update, or no op at all.
 * DiffTrees have following properties
 *  Diff elements are always combined and sorted at their given keys for true insertion and deletion.
 *  Nodes at the same key and op type should be already combined before insertion. Same key and op types replace one another.
 *  Each node contains an offset which is the relative index distance to the next deletion or at the key of the parent node
 * */

abstract class DiffTree<T> protected constructor(
	protected val backingList: Producer<T>,
	protected var root: Node<T>?,
) : Iterable<T>, Serializable {

	/**
	 * Logical length after edits: it starts at the backing size, grows by one per insert and
	 * shrinks by one per remove, while set leaves it unchanged.
	 */
	var size = backingList.size()
		protected set

	// read access to the list the diffs are applied to
	interface Producer<T> {
		fun size(): Int
		fun get(index: Int): T
	}

	/**
	 * Makes the copy that the cloning iterator writes back with set in place of a backing element,
	 * so later reads of that index return the same copy.
	 */
	abstract fun clone(element: T): T

	/**
	 * add appends by calling this with index equal to size.
	 */
	fun insert(index: Int, element: T) {
		size += 1
		root = insert(root, Op.Insert, index, element, 0)
	}

	fun set(index: Int, element: T): T {
		root = insert(root, Op.Update, index, element, 0)
		return element
	}

	fun add(element: T) = insert(size, element)

	fun get(index: Int) = getInternal(index).value

	private fun getInternal(index: Int): GetResult<T?> {
		// find gives the node at index or the nearest smaller key. A live node at index supplies
		// its element; otherwise the backing list is read at index shifted by that node's offset.
		// Example: after insert(2, x) on an empty tree the only node has key 2 and offset -1, so
		// get(3) reads backing index 2. After a lone delete at 1 (key 1, offset +1), get(1) reads
		// backing index 2.
		val currentNode = find(root, index)

		// With no node at or before index nothing is shifted, so the backing index equals the
		// logical one.
		return if (currentNode == null) {
			GetResult(
				value = backingList.get(index),
				fromBacking = true
			)
		} else if (currentNode.key == index && currentNode.op != Op.Delete) {
			GetResult(currentNode.element, false)
		} else if (currentNode.key > index) {
			GetResult(backingList.get(index), true)
		} else {
			GetResult(backingList.get(index + currentNode.offset), true)
		}
	}

	data class GetResult<T>(val value: T, val fromBacking: Boolean)

	fun remove(index: Int): T? {
		size--
		val element = get(index)
		root = insert(root, Op.Delete, index, null, 0)
		return element
	}

	/**
	 * Iterates with the cloning iterator, so each non-null backing element read before the match
	 * is stored in the tree as an Update copy.
	 */
	fun remove(element: T): Boolean {
		var index = 0
		for (t in this) {
			if(t == element) {
				remove(index)
				return true
			}
			index++
		}
		return false
	}

	fun contains(element: T): Boolean {
		for(t in this) {
			if(t == element) {
				return true
			}
		}
		return false
	}

	/**
	 * Reads without cloning, so nothing is written into the tree while iterating.
	 */
	fun unsafeIterator(): Iterator<T> = DiffIterator(false)

	override fun iterator(): Iterator<T> = DiffIterator(true)

	private inner class DiffIterator(private val safeClone: Boolean): Iterator<T> {
		var index: Int = 0
		// Size is captured at creation, so edits made during iteration do not change how many
		// elements are returned.
		val size = this@DiffTree.size

		override fun hasNext(): Boolean = index < size

		override fun next(): T {
			val getIndex = index
			index++
			val result = getInternal(getIndex)

			// Tree elements and non-cloning reads are returned directly, and a null value throws
			// NoSuchElementException. A non-null backing value is cloned and written back with
			// set, so later reads of that index return the copy.
			return if(!safeClone || !result.fromBacking || result.value == null) {
				result.value ?: throw NoSuchElementException()
			} else {
					val clonedItem = clone(result.value)
					set(getIndex, clonedItem)
				clonedItem
			}
		}

		fun remove() {
			throw UnsupportedOperationException("Operation is not supported for read-only collection")
		}
	}

	/**
	 * One edit. Key is its logical index, offset is the accumulated backing-index shift that reads
	 * from this key onward use, and element is null for deletes.
	 */
	protected class Node<T> (
		var op: Op,
		var key: Int,
		var height: Int,
		var offset: Int,
		var element: T?,
		var left: Node<T>? = null,
		var right: Node<T>? = null
	) : Serializable {

		/**
		 * Copies op, key, offset and element but keeps height and children, so this node can take
		 * over another node's place in the tree.
		 */
		fun update(node: Node<T>) {
			op = node.op
			key = node.key
			offset = node.offset
			element = node.element
		}

		/**
		 * Copies the tree shape recursively; the elements themselves are shared between the
		 * copies.
		 */
		fun cloneNode(): Node<T> = Node(op, key, height, offset, element, left?.cloneNode(), right?.cloneNode())

		override fun toString(): String {
			return "${op.name} (${key}, ${offset}) $element"
		}

		companion object {
			@Serial
			private const val serialVersionUID = -958975516825112316L
		}
	}

	/**
	 * keyOffset is the shift applied to the keys of later nodes and offset the change to the
	 * backing shift. updateOffsets is false for Update because it moves no positions.
	 */
	protected enum class Op(
		val keyOffset: Int,
		val offset: Int,
		val updateOffsets: Boolean
	) {
		Insert(1, -1, true),
		Update(0, 0, false),
		Delete(-1, 1, true)
	}

	companion object {
		@Serial
		private const val serialVersionUID = -7843274820041926777L

		/**
		 * Returns the node keyed at index, else the deepest node with a smaller key passed on the
		 * way down.
		 */
		private fun <T> find(node: Node<T>?, index: Int): Node<T>? {
			if (node == null) {
				return null
			} else if (node.key == index) {
				return node
			} else if (node.key >= index) {
				return find(node.left, index)
			} else {
				return find(node.right, index) ?: node
			}
		}

		/**
		 * A new node gets previousOffset plus its op's own shift. Descending right passes this
		 * node's offset, while descending left passes the inherited value unchanged.
		 */
		private fun <T> insert(node: Node<T>?, op: Op, index: Int, element: T?, previousOffset: Int): Node<T>? {
			if (node == null) return Node(
				op,
				index,
				0,
				previousOffset + op.offset,
				element,
				null,
				null
			)

			if (node.key < index) {
				node.right = insert(node.right, op, index, element, node.offset)
			} else if (node.key > index) {
				// An edit before this node moves it and its whole right subtree by keyOffset, so
				// their keys stay logical positions.
				if (op.updateOffsets) {
					node.key += op.keyOffset
					node.offset += op.offset
				}
				val match = adjustOffsets(node.right, index, op)
				assert(match == null) // will probably never happen

				// After a delete shift this node may now sit on index, so an entry at index in the
				// left subtree is dropped instead of adding another node there.
				node.left = if (node.key == index) {
					delete(node.left, index)
				} else {
					insert(node.left, op, index, element, previousOffset)
				}
			} else if (op == Op.Delete) {
				val match = adjustOffsets(node.right, index, op)
				if (match != null) {
					node.update(match)
					node.right = delete(node.right, index)
				} else {
					node.op = op
					node.element = element
					node.offset += op.offset
				}
			} else if (op == Op.Insert) {
				node.key += op.keyOffset
				node.offset += op.offset

				val match = adjustOffsets(node.right, index, op)
				assert(match == null) // will probably never happen?

				node.left = insert(node.left, op, index, element, previousOffset)
			} else if (op == Op.Update) {
				node.op = op
				node.element = element
			}

			return balanceNode(node)
		}

		/**
		 * Search tree removal: a node with two children takes over its in-order successor's data,
		 * then the successor is removed from the right subtree.
		 */
		private fun <T> delete(inNode: Node<T>?, index: Int): Node<T>? {
			if (inNode == null) return null

			val node = if (inNode.key < index) {
				inNode.right = delete(inNode.right, index)
				inNode
			} else if (inNode.key > index) {
				inNode.left = delete(inNode.left, index)
				inNode
			} else if (inNode.left != null && inNode.right != null) {
				val mostLeftChild = mostLeftChild(inNode.right!!)
				inNode.update(mostLeftChild)
				inNode.right = delete(inNode.right, inNode.key)
				inNode
			} else {
				inNode.left ?: inNode.right
			}

			return node?.let { balanceNode(it) }
		}

		private fun <T> mostLeftChild(node: Node<T>): Node<T> {
			var currentNode = node
			while (currentNode.left != null) {
				currentNode = currentNode.left!!
			}

			return currentNode
		}

		/**
		 * Shifts every node of the subtree and returns one whose new key equals index, preferring
		 * the left subtree, then the right, then this node. Update shifts nothing and returns
		 * null.
		 */
		private fun <T> adjustOffsets(node: Node<T>?, index: Int, op: Op): Node<T>? {
			if (node == null || !op.updateOffsets) return null

			node.key += op.keyOffset
			node.offset += op.offset

			var match = if (node.key == index) node else null
			match = adjustOffsets(node.right, index, op) ?: match
			match = adjustOffsets(node.left, index, op) ?: match

			return match
		}

		private fun <T> updateHeight(node: Node<T>?) {
			if (node == null) return
			node.height = 1 + maxOf(height(node.left), height(node.right))
		}

		/**
		 * A missing subtree counts as -1, so a leaf has height 0.
		 */
		private fun <T> height(node: Node<T>?): Int {
			return node?.height ?: -1
		}

		private fun <T> balance(node: Node<T>?): Int {
			return if (node != null) height(node.right) - height(node.left) else 0
		}

		private fun <T> rotateRight(root: Node<T>?): Node<T> {
			val leftChild = root?.left
			val rightChild = leftChild?.right
			leftChild?.right = root
			root?.left = rightChild
			updateHeight(root)
			updateHeight(leftChild)
			return leftChild!!
		}

		private fun <T> rotateLeft(root: Node<T>?): Node<T> {
			val rightChild = root?.right
			val leftChild = rightChild?.left
			rightChild?.left = root
			root?.right = leftChild
			updateHeight(root)
			updateHeight(rightChild)
			return rightChild!!
		}

		/**
		 * AVL rebalancing: a balance above 1 means right-heavy and below -1 left-heavy. A child
		 * leaning the other way gets a first rotation for the double-rotation case. The new
		 * subtree root is returned for the caller to relink.
		 */
		private fun <T> balanceNode(node: Node<T>?): Node<T> {
			updateHeight(node)
			val balance = balance(node)

			if (balance > 1) {
				return if (height(node?.right?.right) > height(node?.right?.left)) {
					rotateLeft(node)
				} else {
					node?.right = rotateRight(node?.right)
					rotateLeft(node)
				}
			} else if (balance < -1) {
				return if (height(node?.left?.left) > height(node?.left?.right)) {
					rotateRight(node)
				} else {
					node?.left = rotateLeft(node?.left)
					rotateRight(node)
				}
			}

			return node!!
		}
	}
}
