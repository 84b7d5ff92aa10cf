/*
 * Specializes the diff tree for document elements: iteration hands out extended wrappers for
 * documents and arrays and deep copies of other elements.
 */
package com.garvozo.ignition.common.document

class DocumentElementDiffTree private constructor(
	backingList: DiffTree.Producer<DocumentElement>,
	root: DiffTree.Node<DocumentElement>?
) : DiffTree<DocumentElement>(backingList, root) {

	override fun clone(element: DocumentElement): DocumentElement = when (element) {
		is Document -> ExtendedDocument.extend(element)
		is DocumentArray -> ExtendedDocumentArray.extend(element)
		else -> element.deepCopy()
	}

	companion object {
		/**
		 * Shares the producer but copies nodes and size, so later edits to one tree leave the
		 * other's nodes unchanged.
		 */
		fun clone(diffTree: DocumentElementDiffTree) =
			DocumentElementDiffTree(
				backingList = diffTree.backingList,
				root = diffTree.root?.cloneNode()
			).apply {
				size = diffTree.size
			}

		fun create(producer: DiffTree.Producer<DocumentElement>) =
			DocumentElementDiffTree(
				backingList = producer,
				root = null
			)
	}
}
