/*
 * Supplies a checkbox editor whose shown state is fixed when the source is built, not taken from
 * the record. newEditorComponent builds an inner BooleanEditor. Its form component is always
 * disabled. Its rendered tag gains or loses the "checked" attribute according to the enclosing
 * source's flag. Two shared instances cover both states, so callers can reuse them instead of
 * constructing new sources.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.FormComponent;

import fenmevik.dataset.SRecordInstance;

/**
 *  A checkbox that is not meant to change.
 *
 */
public class ImmutableCheckboxEditorSource extends CheckboxEditorSource
{
	//==============================================================================
	// Instance Variables and Constants
	//------------------------------------------------------------------------------
	static final ImmutableCheckboxEditorSource UNCHECKED_INSTANCE = new ImmutableCheckboxEditorSource( false );
	/**
	 * Both shared instances are built once, when the class loads. Because the flag is final, one
	 * instance can serve any number of editors.
	 */
	static final ImmutableCheckboxEditorSource CHECKED_INSTANCE = new ImmutableCheckboxEditorSource( true );

	/**
	 * Every ImmutablePersistentFieldTextField made through this source reads this flag. The inner
	 * classes are non-static, so they reach it through the enclosing instance.
	 */
	private final boolean checked;

	//==============================================================================
	// Instance Methods
	//------------------------------------------------------------------------------
	public ImmutableCheckboxEditorSource( final boolean checked )
	{
		this.checked = checked;
	}

	public static ImmutableCheckboxEditorSource getSharedInstance( final boolean checked )
	{
		// getSharedInstance(true) returns CHECKED_INSTANCE and false returns UNCHECKED_INSTANCE,
		// so no new object is created.
		return checked ? CHECKED_INSTANCE : UNCHECKED_INSTANCE;
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public Component newEditorComponent( final String id, final RecordEditMode editMode, final SRecordInstance record,
		FormMeta formMeta )
	{
		// Each call makes a fresh editor component; only the source object itself is shared.
		return new ImmutableBooleanEditor( id, formMeta, editMode, record );
	}

	//==============================================================================
	// Instance Classes
	//------------------------------------------------------------------------------
	public class ImmutableBooleanEditor extends BooleanEditor
	{
		//==============================================================================
		// Instance Methods
		//------------------------------------------------------------------------------
		public ImmutableBooleanEditor( final String id, FormMeta formMeta, final RecordEditMode editMode, final SRecordInstance record )
		{
			super( id, formMeta, editMode, record );
		}

		@Override
		protected FormComponent createFormComponent( final String id )
		{
			// Swaps in the immutable field so the fixed behaviour applies to the component
			// actually rendered.
			return new ImmutablePersistentFieldTextField( id );
		}

		//==============================================================================
		// Instance Classes
		//------------------------------------------------------------------------------
		protected class ImmutablePersistentFieldTextField extends PersistentFieldTextField
		{
			//==============================================================================
			// Instance Methods
			//------------------------------------------------------------------------------
			public ImmutablePersistentFieldTextField( final String id )
			{
				super( id );
			}

			@Override
			public boolean isEnabled()
			{
				// Being disabled stops the user from toggling it in the browser, and Wicket skips
				// a disabled component's input on submit.
				return false;
			}

			//--------------------------------------------------------------------------------------------
			@Override
			protected void onComponentTag( final ComponentTag tag )
			{
				// super runs first, so any "checked" attribute it derives from the model is then
				// overwritten by the fixed flag.
				super.onComponentTag( tag );
				if ( checked )
				{
					tag.put( "checked", "checked" );
				}
				else
				{
					// The removal matters when the base rendering already marked the tag checked.
					// With checked false, the box shows unchecked whatever the record holds.
					tag.remove( "checked" );
				}
			}
		}
	}
}
