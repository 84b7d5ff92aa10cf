/*
 * Builds Wicket file-upload editors for record forms. newEditorComponent returns a single-file or
 * a multi-file editor, depending on the multi flag set when the source is constructed. Two shared
 * sources exist, one for each mode, and the static getters return them. Each editor is an
 * AbstractFormComponentEditor whose createFormComponent supplies the upload field. That field is
 * backed by a fresh, initially empty model, not by a value read from the record.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.form.upload.MultiFileUploadField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.util.ListModel;

import fenmevik.dataset.SRecordInstance;

public class FileUploadEditorSource implements IEditorSource {

    /**
     * Shared single-file source, returned by getSharedInstance.
     */
    static final FileUploadEditorSource INSTANCE = new FileUploadEditorSource(false);
    /**
     * Shared multi-file source, returned by getMultiFileInstance.
     */
    static final FileUploadEditorSource _multiInstance = new FileUploadEditorSource(true);
    /**
     * Decides which editor newEditorComponent builds. In the shown code only the constructor
     * assigns it.
     */
    boolean multi = false;

    public static FileUploadEditorSource getSharedInstance() {
        return INSTANCE;
    }

    public static FileUploadEditorSource getMultiFileInstance() {
        return _multiInstance;
    }

    public FileUploadEditorSource(boolean multi) {
        this.multi = multi;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {

        // true gives a MultiFileUploadEditor. false gives a FileUploadEditor.
        if (multi) {
            return new MultiFileUploadEditor(id, formMeta, editMode, record);
        } else {
            return new FileUploadEditor(id, formMeta, editMode, record);
        }

    }

    /**
     * A non-static inner class, so each editor belongs to the source that created it.
     */
    public class FileUploadEditor extends AbstractFormComponentEditor {

        public FileUploadEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
        }

        @Override
        protected FormComponent createFormComponent(String id) {

            // Each field gets its own new, empty list model, so uploaded files collect here and
            // not in the record.
            IModel<List<FileUpload>> emptyListModel = new ListModel<FileUpload>(new ArrayList<FileUpload>());

            return new FileUploadField(id, emptyListModel) {
                @Override
                public void onComponentTag(ComponentTag tag) {
                    // The type is forced to "file" before super runs, because FileUploadField's
                    // own tag handling checks that the input tag has type="file".
                    tag.put("type", "file");
                    super.onComponentTag(tag);
                    // Set after super so that a width of 40 always wins over any size in the
                    // markup.
                    tag.put("size", 40);
                }
            };

        }
    }

    public class MultiFileUploadEditor extends AbstractFormComponentEditor {

        public MultiFileUploadEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
        }

        @Override
        protected FormComponent createFormComponent(String id) {
            return new MultiFileUploadField(id, new FileUploadCollectionModel()) {
                @Override
                protected void onComponentTag(ComponentTag tag) {
                    // The tag is renamed before the parent processes it, so the element in the
                    // editor's markup is always rendered as a span.
                    tag.setName("span");
                    super.onComponentTag(tag);
                }
            };
        }
    }

    /**
     * Mutable holder model for MultiFileUploadField. It starts as an empty ArrayList, and
     * getObject returns whatever setObject stored last. detach does nothing, so the held
     * collection is kept between requests.
     */
    public static class FileUploadCollectionModel implements IModel<Collection<FileUpload>> {

        Collection<FileUpload> obj = new ArrayList<FileUpload>();

        public FileUploadCollectionModel() {

        }

        @Override
        public Collection<FileUpload> getObject() {
            return obj;
        }

        @Override
        public void setObject(Collection<FileUpload> object) {
            // Stores the given reference as-is, with no copy and no null check.
            this.obj = object;
        }

        @Override
        public void detach() {

        }
    }
}
