/*
 * Tracks undo and redo history for the designer's editing contexts and exposes it through two
 * shared Swing actions. setSelectedContext picks the active context and creates a 20-entry
 * UndoStack for it the first time it is seen. add pushes edits onto a context's stack on the EDT,
 * and doUndo and doRedo work on the selected stack. A context that implements UndoDelegateContext
 * keeps its own history instead; the manager only mirrors its state, refreshing action names and
 * enabled flags through a change listener.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.UndoDelegateContext;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class UndoManager
{
    private static UndoManager _instance;

    /**
     * setSelectedContext compares this field by reference, while destroyContext matches it with
     * equals.
     */
    private Object selectedContext;

    /**
     * Holds one stack for each context that has been selected and not yet destroyed; add silently
     * drops edits for any context without an entry here.
     */
    private Map<Object, UndoStack> undoStacks;
    private Action undoAction;
    private Action redoAction;
    private Logger log = Logger.getLogger(getClass());

    public static synchronized UndoManager getInstance()
    {
        if (_instance == null)
            _instance = new UndoManager();
        return _instance;
    }

    private UndoManager()
    {
        undoStacks = new HashMap<Object, UndoStack>();

        undoAction = new BaseAction("Actions.Undo", VectorIcons.get("undo"))
        {
            public void actionPerformed(ActionEvent e)
            {
                doUndo();
            }

            // Copying each new Name into ShortDescription makes the tooltip always show the same
            // text as the action label.
            public void putValue(String key, Object val)
            {
                super.putValue(key, val);
                if ("Name".equals(key))
                    super.putValue("ShortDescription", val);
            }
        };

        redoAction = new BaseAction("Actions.Redo", VectorIcons.get("redo"))
        {
            public void actionPerformed(ActionEvent e)
            {
                doRedo();
            }

            public void putValue(String key, Object val)
            {
                super.putValue(key, val);
                if ("Name".equals(key))
                    super.putValue("ShortDescription", val);
            }
        };

        // The actions start disabled with default labels until a context is selected.
        disableActions();
    }

    /**
     * Delegate contexts supply their own descriptions, and plain contexts get detail strings built
     * from their stack's top entries. When there is no context, or no stack for it, the method
     * falls back to disableActions.
     */
    public void updateActions()
    {
        if (selectedContext != null)
        {
            if (selectedContext instanceof UndoDelegateContext)
            {
                UndoDelegateContext delegate = (UndoDelegateContext) selectedContext;
                undoAction.setEnabled(delegate.canUndo());
                if (undoAction.isEnabled())
                    undoAction.putValue(Action.NAME, delegate.getUndoDescription());
                else
                    undoAction.putValue(Action.NAME, BundleUtil.i18n("words.undo"));

                redoAction.setEnabled(delegate.canRedo());
                if (redoAction.isEnabled())
                    redoAction.putValue(Action.NAME, delegate.getRedoDescription());
                else
                    redoAction.putValue(Action.NAME, BundleUtil.i18n("words.redo"));
            }
            else
            {
                UndoStack stack = undoStacks.get(selectedContext);
                if (stack != null)
                {
                    undoAction.putValue(Action.NAME, BundleUtil.i18n("Actions.Undo.Detail",
                            stack.getUndoDescription()));
                    redoAction.putValue(Action.NAME, BundleUtil.i18n("Actions.Redo.Detail",
                            stack.getRedoDescription()));

                    // Enablement comes from the entry counts, not from the descriptions, which are
                    // empty strings when nothing is available.
                    undoAction.setEnabled(stack.getEventsToUndo() > 0);
                    redoAction.setEnabled(stack.getEventsToRedo() > 0);
                } else
                    disableActions();
            }
        } else
            disableActions();
    }

    public void disableActions()
    {
        undoAction.setEnabled(false);
        redoAction.setEnabled(false);

        undoAction.putValue(Action.NAME, BundleUtil.get().getString("Actions.Undo.Name"));
        redoAction.putValue(Action.NAME, BundleUtil.get().getString("Actions.Redo.Name"));
    }

    /**
     * This listener is attached only to the currently selected delegate context, so its change
     * events keep the action labels in step with that delegate's history.
     */
    private final ChangeListener delegateListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            updateActions();
        }
    };

    public void setSelectedContext(Object context)
    {
        // Because the comparison is by reference, reselecting the same object does nothing and
        // does not refresh the actions.
        if (context != selectedContext)
        {
            log.debug("Undo/Redo Context: " + context);
            if( context != null ) {
                // Stacks are created only here, so a context must have been selected at least once
                // before add stores anything for it. Delegate contexts also get a stack, though
                // doUndo and doRedo do not use it for them.
                if(!undoStacks.containsKey(context)){
                    undoStacks.put(context, new UndoStack(20));
                }
            }
            // The listener moves from the old delegate to the new one, so only the selected
            // delegate can trigger updateActions.
            if (selectedContext instanceof UndoDelegateContext)
                ((UndoDelegateContext) selectedContext).removeChangeListener(delegateListener);
            selectedContext = context;
            if (selectedContext instanceof UndoDelegateContext)
                ((UndoDelegateContext) selectedContext).addChangeListener(delegateListener);
            updateActions();

        }
    }

    public void destroyContext(Object context)
    {
        if (context != null)
        {
            log.debug("Undo/Redo Context Destroyed: " + context);
            // Removing the stack discards its history; selecting the same context later starts
            // with an empty stack.
            undoStacks.remove(context);
            if (context.equals(selectedContext))
            {
                setSelectedContext(null);
            }
        }
    }

    public Object getSelectedContext()
    {
        return selectedContext;
    }

    /**
     * The selection is cleared first, so the listener is removed and the actions are disabled
     * before the stacks are dropped.
     */
    public void reset()
    {
        setSelectedContext(null);
        undoStacks.clear();
    }

    public Action getUndoAction()
    {
        return undoAction;
    }

    public Action getRedoAction()
    {
        return redoAction;
    }

    public void doUndo()
    {
        if (selectedContext != null)
        {
            // Delegates undo themselves, and the actions are refreshed only when the delegate
            // fires a change to delegateListener.
            if (selectedContext instanceof UndoDelegateContext)
            {
                ((UndoDelegateContext) selectedContext).undo();
            } else
            {
                UndoStack stack = undoStacks.get(selectedContext);
                if (stack != null)
                {
                    stack.undo();
                    updateActions();
                }

                // Focus goes back to the edited component after the undo.
                if (selectedContext instanceof JComponent)
                    ((JComponent) selectedContext).requestFocus();
            }
        }
    }

    public void doRedo()
    {
        if (selectedContext != null)
        {
            if (selectedContext instanceof UndoDelegateContext)
            {
                ((UndoDelegateContext) selectedContext).redo();
            } else
            {
                UndoStack stack = undoStacks.get(selectedContext);
                if (stack != null)
                {
                    stack.redo();
                    updateActions();
                }

                if (selectedContext instanceof JComponent)
                    ((JComponent) selectedContext).requestFocus();
            }
        }
    }

    public void add(UndoAction action)
    {

        add(action, selectedContext);
    }

    public void add(final UndoAction action, final Object context)
    {
        // Calls from other threads are re-posted to the EDT, so the push happens there and this
        // call returns before the edit is stored.
        if(!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(() -> UndoManager.this.add(action, context));
        } else
        {
            if (context == null)
                return;

            UndoStack stack = undoStacks.get(context);
            if (stack != null)
            {
                stack.push(action);
                // Recording an edit also selects its context, so the actions then target the stack
                // that just received the edit.
                setSelectedContext(context);
                updateActions();
            }
        }
    }

    /**
     * A bounded history with the newest entry at index 0. pointer counts how many entries have
     * been undone: indexes 0 to pointer-1 can be redone and indexes from pointer onward can be
     * undone. For example, with entries [C, B, A] and pointer 0, undo reverts C and sets pointer
     * to 1; redo then re-executes index 0, C, and sets pointer back to 0.
     */
    public static class UndoStack
    {
        /**
         * A new edit is merged into the top entry when that entry was last updated within this
         * many milliseconds.
         */
        private static int MAX_TIME_BETWEEN_GROUPED_EVENTS = 700;
        LinkedList<UndoActionWrapper> stack;
        int pointer = 0;
        int maxSize;

        UndoStack(int maxSize)
        {
            this.maxSize = maxSize;
			stack = new LinkedList<>();
        }

        public String getUndoDescription()
        {
            if (getEventsToUndo() > 0)
            {
				return stack.get(pointer).getDescription();
            }

            return "";
        }

        public String getRedoDescription()
        {
            if (getEventsToRedo() > 0)
            {
				return stack.get(pointer - 1).getDescription();
            }

            return "";
        }

        public int getEventsToUndo()
        {
			return stack.size() - pointer;
        }

        public int getEventsToRedo()
        {
			return pointer;
        }

        public void undo()
        {
            if (getEventsToUndo() > 0)
            {
                // pointer advances only when the action reports success, so a failed undo stays in
                // place to be tried again.
                if (stack.get(pointer).undo())
					pointer++;
            }
        }

        public void redo()
        {
            if (getEventsToRedo() > 0)
            {
                if (stack.get(pointer - 1).execute())
					pointer--;
            }
        }

        public void push(UndoAction action)
        {
            // A new edit discards the redo branch: the pointer newest, already-undone entries are
            // removed from the front and pointer resets to 0.
            for (int i = 0; i < pointer; i++)
				stack.removeFirst();

			pointer = 0;

			if (!stack.isEmpty())
            {
                UndoActionWrapper top = stack.getFirst();

                // An edit merges when the top entry was updated within 700 ms and has the same
                // base description and the same sequence-independence flag. Each merge refreshes
                // the timestamp, so edits at 0, 500 and 1000 ms all join one entry even though the
                // first and last are 1000 ms apart.
                if (top.getTimeStamp() >= System.currentTimeMillis() - MAX_TIME_BETWEEN_GROUPED_EVENTS &&
                        top.getIdent().equals(action.getDescription()) &&
                            top.isGroupSequenceIndependent() == action.isGroupSequenceIndependent())
                {
                    top.add(action);
                }
                else
                {
                    stack.addFirst(new UndoActionWrapper(action));
                }
            }
            else
            {
                stack.addFirst(new UndoActionWrapper(action));
            }

			// Each push adds at most one entry, so dropping the single oldest entry from the end
			// keeps the size at most maxSize, which is 20 for stacks made by setSelectedContext.
			if (stack.size() > maxSize)
				stack.removeLast();
        }


        /**
         * Holds one action until a second is merged in, then holds all of them in a list in
         * recording order, with singleAction set to null.
         */
        private static class UndoActionWrapper implements UndoAction
        {
            UndoAction singleAction;
            LinkedList<UndoAction> multiAction;
            long timeStamp;

            UndoActionWrapper(UndoAction initialAction)
            {
                singleAction = initialAction;
                timeStamp = System.currentTimeMillis();
            }

            public void add(UndoAction action)
            {
                if (multiAction == null)
                {
                    multiAction = new LinkedList<>();
                    multiAction.add(singleAction);
                    multiAction.add(action);
                    singleAction = null;
                }
                else
                    multiAction.add(action);

                timeStamp = System.currentTimeMillis();
            }

            /**
             * A grouped entry shows the first action's description followed by a count, so three
             * merged edits read as that description plus " (x3)".
             */
            public String getDescription()
            {
                if (singleAction != null)
                    return singleAction.getDescription();
                else
                    return multiAction.get(0).getDescription() + " (x" + multiAction.size() + ")";
            }

            /**
             * Leaves out the count suffix, so push can compare it with a new action's plain
             * description.
             */
            public String getIdent()
            {
                if (singleAction != null)
                    return singleAction.getDescription();
                else
                    return multiAction.get(0).getDescription();
            }

            public boolean undo()
            {
                if (singleAction != null)
                    return singleAction.undo();
                else
                {
                    // A sequence-independent group undoes only its first action and redoes only
                    // its last; any other group undoes every action newest-first and redoes every
                    // action oldest-first.
                    if (isGroupSequenceIndependent())
                        return multiAction.getFirst().undo();
                    else
                    {
                        // Using &= means every action is still attempted after a failure, and the
                        // result is false if any of them failed.
                        boolean allGood = true;
                        ListIterator<UndoAction> iter = multiAction.listIterator(multiAction.size());
                        while (iter.hasPrevious())
                            allGood &= iter.previous().undo();

                        return allGood;
                    }
                }
            }

            public boolean execute()
            {
                if (singleAction != null)
                    return singleAction.execute();
                else
                {
                    if (isGroupSequenceIndependent())
                        return multiAction.getLast().execute();
                    else
                    {
                        boolean allGood = true;
                        for(UndoAction aMultiAction : multiAction) {
							allGood &= aMultiAction.execute();
						}
                        return allGood;
                    }
                }
            }

            public long getTimeStamp()
            {
                return timeStamp;
            }

            /**
             * The first action's flag stands for the whole group; push merges only actions whose
             * flag matches it.
             */
            public boolean isGroupSequenceIndependent()
            {
                if (singleAction != null)
                    return singleAction.isGroupSequenceIndependent();
                else
                    return multiAction.get(0).isGroupSequenceIndependent();
            }
        }
    }


    /**
     * A unit of undoable work stored by UndoStack. undo and execute report success, and the stack
     * moves its pointer only when they return true.
     */
    public interface UndoAction
    {
        /**
         * Serves both as the displayed label and as the key that push compares when deciding
         * whether to merge.
         */
        String getDescription();
        /**
         * undoes the action
         * @return true if the action was successfully undone
         */
        boolean undo();

        /**
         * executes the action
         * @return true if the action was successfully executed
         */
        boolean execute();

        /**
         * When true, a merged group is undone by its first action alone and redone by its last
         * action alone.
         */
        boolean isGroupSequenceIndependent();
    }
}
