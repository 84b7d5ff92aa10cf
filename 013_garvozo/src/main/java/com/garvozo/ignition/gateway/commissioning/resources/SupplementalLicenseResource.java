package com.garvozo.ignition.gateway.commissioning.resources;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.gateway.commissioning.utils.ResourceGsonAdapter;
import com.garvozo.ignition.gateway.servlets.CommissioningServlet;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;

/**
 * This is a generalized resource for any kind of EULA to be presented through the
 * trial/commissioning mechanism. This is intended to be serialized and deserialized
 * from the properties of a JSON object and isn't intended to be set manually through POST
 *
 */
public class SupplementalLicenseResource extends LicenseAgreementResource implements SupplementalResource {
    public static final String EULA = "eula";
    public static final String TEXT_PATH = "textPath";
    public static final String HTML_PATH = "htmlPath";
    public static final String ACCEPTED = "accepted";
    public static final String TITLE_FIELD = "title";
    /**
     * Stays "un-named" until setName is called, since deserialization uses the no-argument
     * constructor.
     */
    private String name = "un-named";  //for deserialization
    private String eulaHash = "";

    private String title;

    private String filePathPrefix;

    private String eulaText = "NOT_FOUND";

    private String htmlText = "NOT_FOUND";

    /**
     * Matches paths like "${module}rest": group 1 is the ${...} part and group 2 is the path
     * inside the module archive.
     */
    private static Pattern modlPattern = Pattern.compile("(\\$\\{.*})(.*)");

    private SupplementalLicenseResource(){}
    SupplementalLicenseResource(String name){
        this.name = name;
    }

    @Override
    public boolean needsCommissioning(Properties commissioningProperties) {
        // allows reading data from empty property files
        if(getValues().get(HTML_PATH) != null){
            htmlText = getEulaFromPath(getValues().get(HTML_PATH).toString());
        }

        if(getValues().get(TEXT_PATH) != null){
            // html should be able to handle the \r\n characters, but we put in breaks just in case
            eulaText = getEulaFromPath(getValues().get(TEXT_PATH).toString()).replace("\r\n", "<br/>")
                    .replace("\n", "<br/>");
        }

        //if there is no text file, we fall back on the html text
        if(getValues().get(TEXT_PATH) == null && getValues().get(HTML_PATH) != null){
            eulaText = getEulaFromPath(getValues().get(HTML_PATH).toString());
        }

        // The hash is taken over the processed text, after line breaks have become <br/>, so
        // changing that processing changes the hash and forces re-acceptance.
        eulaHash = hashString(eulaText);

        if(getValues().get(EULA) != null){
            if(eulaHash.equals(getValues().get(EULA))){
                // A matching hash needs commissioning unless ACCEPTED is "true"; any other value,
                // including a missing one, counts as not accepted.
                return !Boolean.valueOf(getValues().getOrDefault(ACCEPTED, "false").toString()); // return false if accepted is true, return true if accepted is false
            } else {
                return true; //if they aren't equal, we need to force a re-commissioning
            }
        } else {
            //if no EULA was found, that implies that this is the first time commissioning
            getValues().put(EULA, eulaHash);
            return true;
        }
    }

    /*
     * This is a no-op because this mechanism doesn't support environment variables
     */
    @Override
    public void seedEnvironmentVariables() {
    }

    @Override
    public void setName(String name){
        this.name = name;
    }

    /**
     * Set the prefix to be used for the load of the license files.
     *
     * @param filePathPrefix a non-null path prefix
     */
    public void setFilePathPrefix(@NonNull String filePathPrefix){
        this.filePathPrefix = filePathPrefix;
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public String getLicense(CommissioningServlet.ReturnFormat format) {
        if(format.equals(CommissioningServlet.ReturnFormat.HTML)){
            // Falls back to the text form when no HTML was loaded.
            if("NOT_FOUND".equals(htmlText)){
                return eulaText;
            } else {
                return htmlText;
            }
        } else {
            return eulaText;
        }
    }

    @Override
    public String getTitle() {
        if(title == null){
            return name + " License Agreement";
        } else {
            return title;
        }
    }

    @Override
    public void setAccepted(boolean accepted) {
        getValues().put(ACCEPTED, Boolean.toString(accepted));

        // Only acceptance records the hash; rejecting keeps the previous hash, so a later text
        // change is still detected.
        if(accepted)
            getValues().put(EULA, eulaHash);
    }

    @Override
    public void saveProperties(Properties commissioningProperties) {
        commissioningProperties.put("supplemental.license." + getName(), this);
    }

    private String getEulaFromPath(String path) {
        Matcher matcher = modlPattern.matcher(path);

        if(matcher.matches()){
            //  there are two things to match - the module id, and the file path
            String module = matcher.group(1).substring(2).replace("}", "");
            // The filePathPrefix also applies to this absolute modules path, because getFile
            // resolves it as a child of the prefix.
            File file = getFile(SystemManagerImpl.get().getUserLibDir() + File.separator + "modules" + File.separator + module);
            return extractFromModl(file, matcher.group(2));
        } else {
            return getFileContents(getFile(path));
        }


    }

    File getFile(@NonNull String path) {
        if (filePathPrefix != null) {
            return new File(filePathPrefix, path);
        } else {
            return new File(path);
        }
    }

    private String extractFromModl(File zipFile, String filePath) {
        try (FileSystem fileSystem = FileSystems.newFileSystem(zipFile.toPath(), SupplementalLicenseResource.class.getClassLoader())) {
            // Split the file path into components
            String[] parts = filePath.split("[/\\\\]");
            Path fileToExtract;

            if (parts.length > 1) {
                fileToExtract = fileSystem.getPath(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } else {
                fileToExtract = fileSystem.getPath(parts[0]);
            }

            // html doesn't need line breaks, but we should put them in to account for flat text displays
            if(filePath.endsWith(".html")){
                return Files.readString(fileToExtract, StandardCharsets.UTF_8);
            } else {
                return Files.readString(fileToExtract, StandardCharsets.UTF_8).replace("\r\n", "<br/>")
                        .replace("\n", "<br/>");
            }

        } catch (IOException e) {
            // Any read failure yields the "NOT_FOUND" marker that getLicense checks for the HTML
            // fallback.
            return "NOT_FOUND";
        }
    }

    public static class GsonAdapter extends ResourceGsonAdapter<SupplementalLicenseResource> {

        @Override
        public JsonElement serialize(SupplementalLicenseResource src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            if(src.title != null){
                ret.addProperty(TITLE_FIELD, src.title);
            }

            // Every stored value is written as a string, which is why deserialize reads each field
            // with getAsString.
            src.getValues().forEach((key, value) -> ret.addProperty(key, value.toString()));
            return ret;
        }

        @Override
        public SupplementalLicenseResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // The name is not part of the JSON, so the caller has to set it afterwards through
            // setName.
            var config = new SupplementalLicenseResource();

            if(jsonObject.has(TITLE_FIELD)){
                config.title = jsonObject.get(TITLE_FIELD).getAsString();
            }

            if(jsonObject.has(TEXT_PATH)){
                config.setValue(TEXT_PATH, jsonObject.get(TEXT_PATH).getAsString());
            }

            if(jsonObject.has(HTML_PATH)){
                config.setValue(HTML_PATH, jsonObject.get(HTML_PATH).getAsString());
            }

            if(jsonObject.has(ACCEPTED)){
                config.setValue(ACCEPTED, jsonObject.get(ACCEPTED).getAsString());
            }

            if(jsonObject.has(EULA)){
                config.setValue(EULA, jsonObject.get(EULA).getAsString());
            }

            return config;
        }
    }
}
