/*
 * Edits a PermissionsConfig stored as UTF-8 JSON bytes in a single record field, using two
 * controls. One is a text field of comma-separated security-level paths; the other is a radio
 * choice of the permission type. Each control's model reads the whole config from the record,
 * replaces only its own part, and writes the whole config back. The two controls share state only
 * through those record bytes, so whichever model writes second sees the first one's change.
 * Missing, blank or unparsable bytes are read as the default PermissionsConfig.of().
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.RadioChoice;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class PermissionsConfigEditor extends AbstractEditor implements IRecordFieldComponent {
    public PermissionsConfigEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);

        TextField<String> paths = new TextField<>("paths");
        // The model reads and writes the record directly, so this text field has no value of its
        // own.
        paths.setDefaultModel(new AbstractPermissionsModel<String>(record) {
            @Override
            public String getObject() {
                PermissionsConfig permissions = getPermissions();
                ImmutableSet<SecurityLevelConfig> securityLevels = permissions.getSecurityLevels();
                // Each security level can yield several paths, and each path is an array of parts;
                // they are flattened into one list of paths.
                String[][] pathsParts = securityLevels.stream()
                    .map(SecurityLevelConfig::toPaths)
                    .flatMap(Arrays::stream)
                    .toArray(String[][]::new);

                String[] paths = new String[pathsParts.length];
                for (int i = 0; i < pathsParts.length; i++) {
                    StringPath sp = StringPath.of(pathsParts[i]);
                    paths[i] = sp.toString();
                }

                // Each path is rendered through StringPath and the results are joined with commas,
                // so two paths p and q give "p,q" and no levels give "".
                return String.join(",", paths);
            }

            @Override
            public void setObject(String csvPaths) {
                // null becomes "" and outer whitespace is removed, so a blank input leads to an
                // empty set of security levels.
                csvPaths = StringUtils.strip(StringUtils.defaultString(csvPaths));
                // StringUtils.split drops empty tokens, so "a,,b" yields two paths, not three.
                String[] paths = StringUtils.split(csvPaths, ',');
                String[][] pathsParts = new String[paths.length][];

                for (int i = 0; i < paths.length; i++) {
                    // Both the whole token and each of its parts are stripped, so spaces around
                    // commas or path separators do not become part of the names.
                    String path = StringUtils.strip(paths[i]);
                    StringPath sp = StringPath.parse(path);
                    String[] parts = sp.getParts();
                    for (int j = 0; j < parts.length; j++) {
                        parts[j] = StringUtils.strip(parts[j]);
                    }
                    pathsParts[i] = parts;
                }

                ImmutableSet<SecurityLevelConfig> securityLevels = SecurityLevelConfig.fromPaths(pathsParts);
                PermissionsConfig permissions = getPermissions();
                // The type already stored is kept; only the security levels are replaced.
                setPermissions(PermissionsConfig.of(permissions.getType(), securityLevels));
            }
        });

        formMeta.installValidators(paths);
        add(paths);

        // Offers every PermissionsConfig.Type constant in declaration order.
        RadioChoice<PermissionsConfig.Type> type = new RadioChoice<>(
            "type",
            Arrays.asList(PermissionsConfig.Type.values()),
            new IChoiceRenderer<PermissionsConfig.Type>() {
                @Override
                public Object getDisplayValue(PermissionsConfig.Type type) {
                    // The label comes from the bundle key "TagProviderSettings.EditPermissions."
                    // followed by the constant's name.
                    return BundleUtil.i18n("TagProviderSettings.EditPermissions." + type.name());
                }

                @Override
                public String getIdValue(PermissionsConfig.Type type, int i) {
                    // The enum name is used as the submitted value, so each option maps back to
                    // its constant by name.
                    return type.name();
                }
            }
        );
        type.setDefaultModel(new AbstractPermissionsModel<PermissionsConfig.Type>(record) {
            @Override
            public PermissionsConfig.Type getObject() {
                return getPermissions().getType();
            }

            @Override
            public void setObject(PermissionsConfig.Type type) {
                PermissionsConfig permissions = getPermissions();
                // The security levels already stored are kept; only the type is replaced.
                setPermissions(PermissionsConfig.of(type, permissions.getSecurityLevels()));
            }
        });

        formMeta.installValidators(type);
        add(type);
    }


    /**
     * A non-static inner class so it can reach getFormMeta to find the field it reads and writes.
     */
    private abstract class AbstractPermissionsModel<T> implements IModel<T> {
        /**
         * Logs failures that occur while reading the stored permissions.
         */
        private final transient LoggerEx log = LoggerEx.newBuilder().build(getClass());

        private final SRecordInstance record;

        private AbstractPermissionsModel(SRecordInstance record) {
            this.record = record;
        }

        PermissionsConfig getPermissions() {
            try {
                byte[] bytes = record.getBytes(getFormMeta().getField());
                // A null or empty byte array means nothing is stored yet, so the default config is
                // returned.
                if (bytes == null || bytes.length < 1) {
                    return PermissionsConfig.of();
                }

                String json = new String(bytes, StandardCharsets.UTF_8);
                if (StringUtils.isBlank(json)) {
                    return PermissionsConfig.of();
                }

                JsonElement jsonElement = new JsonParser().parse(json);
                return PermissionsConfig.fromJsonTree(jsonElement);
            } catch (Exception e) {
                log.error("Unexpected problem getting permissions from record", e);
                return PermissionsConfig.of();
            }
        }

        void setPermissions(PermissionsConfig permissions) {
            // The whole config is serialized to JSON text and stored as UTF-8 bytes, replacing the
            // field's previous content.
            byte[] bytes = permissions.toJsonTree().toString().getBytes(StandardCharsets.UTF_8);
            record.setBytes(getFormMeta().getField(), bytes);
        }

        @Override
        public void detach() {
            // Nothing to do
        }
    }

    @Override
    public SFieldMeta getFieldMeta() {
        // Reports the FormMeta's field as the one this editor edits.
        return getFormMeta().getField();
    }
}
