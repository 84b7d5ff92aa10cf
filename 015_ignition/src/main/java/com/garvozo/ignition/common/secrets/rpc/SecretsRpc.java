/*
 * Declares the remote calls, registered under the package id "secrets", for listing secret
 * providers and their secrets, reading a secret's value by provider and name or from a
 * SecretConfig, and converting a Plaintext to JSON and back through the system encryption service.
 * encryptToJson and decryptFromJson are each other's counterparts.
 */
package com.garvozo.ignition.common.secrets.rpc;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.secrets.SecretMeta;
import com.garvozo.ignition.common.secrets.SecretProviderMeta;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretException;
import com.garvozo.ignition.gateway.secrets.SecretProviderException;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;

import java.util.List;

@RpcInterface(packageId = "secrets")
public interface SecretsRpc {

    List<SecretProviderMeta> getProviders();

    /**
     * The provider string selects which provider to list, and its failures surface as
     * SecretProviderException.
     */
    List<SecretMeta> getSecrets(String provider) throws SecretProviderException;

    Plaintext readSecretValue(String provider, String secretName) throws SecretProviderException;

    JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException;

    Plaintext decryptFromJson(JsonElement json) throws SystemEncryptionServiceException;

    /**
     * Unlike readSecretValue, this takes a whole SecretConfig and may throw the broader
     * SecretException.
     */
    Plaintext readConfiguredSecretValue(SecretConfig config) throws SecretException;
}
