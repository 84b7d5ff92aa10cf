package com.garvozo.ignition.gateway.opcua.server.objects

import java.security.KeyFactory
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

import org.bouncycastle.asn1.x500.X500Name
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.methods.AbstractMethodInvocationHandler.InvocationContext
import org.eclipse.milo.opcua.sdk.server.methods.MethodInvocationHandler
import org.eclipse.milo.opcua.sdk.server.methods.Out
import org.eclipse.milo.opcua.sdk.server.model.objects.ServerConfigurationType
import org.eclipse.milo.opcua.sdk.server.model.objects.ServerConfigurationTypeNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaMethodNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.security.CertificateGroup
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil

/**
 * GDS push support: serves the ServerConfiguration object's methods against the server's
 * certificate manager. Every method needs the SecurityAdmin role; the method nodes report
 * UserExecutable accordingly.
 */
class ServerConfigurationObject(
    private val server: OpcUaServer,
    private val node: ServerConfigurationTypeNode
) : AbstractLifecycle() {

    private val methodNodes: List<UaMethodNode>
        get() = listOf(
            node.updateCertificateMethodNode,
            node.applyChangesMethodNode,
            node.createSigningRequestMethodNode,
            node.getRejectedListMethodNode
        )

    private val securityAdminFilter = SecurityAdminFilter()

    override fun onStartup() {
        node.serverCapabilities = arrayOf("NA")
        node.supportedPrivateKeyFormats = arrayOf("PEM", "PFX")
        node.maxTrustListSize = Unsigned.uint(0)
        node.multicastDnsEnabled = false

        node.updateCertificateMethodNode.invocationHandler = UpdateCertificate(node.updateCertificateMethodNode)
        node.applyChangesMethodNode.invocationHandler = ApplyChanges(node.applyChangesMethodNode)
        node.createSigningRequestMethodNode.invocationHandler = CreateSigningRequest(node.createSigningRequestMethodNode)
        node.getRejectedListMethodNode.invocationHandler = GetRejectedList(node.getRejectedListMethodNode)

        methodNodes.forEach { it.filterChain.addLast(securityAdminFilter) }
    }

    override fun onShutdown() {
        // The filter chain has no removal, so only the handlers are withdrawn.
        methodNodes.forEach { it.invocationHandler = MethodInvocationHandler.NOT_IMPLEMENTED }
    }

    private fun checkSecurityAdmin(context: InvocationContext) {
        val roleIds = context.session.flatMap { it.roleIds }.orElse(emptyList())
        if (!roleIds.contains(NodeIds.WellKnownRole_SecurityAdmin)) {
            throw UaException(StatusCodes.Bad_UserAccessDenied)
        }
    }

    /** A null or null-id group means the default application group. */
    private fun certificateGroup(certificateGroupId: NodeId?): CertificateGroup {
        val groupId = if (certificateGroupId == null || certificateGroupId.isNull) {
            NodeIds.ServerConfiguration_CertificateGroups_DefaultApplicationGroup
        } else {
            certificateGroupId
        }

        return server.config.certificateManager.getCertificateGroup(groupId)
            .orElseThrow { UaException(StatusCodes.Bad_InvalidArgument, "unknown certificate group: $groupId") }
    }

    /** A null certificate type means the group's first supported type. */
    private fun certificateType(group: CertificateGroup, certificateTypeId: NodeId?): NodeId {
        val typeId = if (certificateTypeId == null || certificateTypeId.isNull) {
            group.supportedCertificateTypeIds.firstOrNull()
        } else {
            certificateTypeId
        }

        if (typeId == null || !group.supportedCertificateTypeIds.contains(typeId)) {
            throw UaException(StatusCodes.Bad_InvalidArgument, "unsupported certificate type: $certificateTypeId")
        }

        return typeId
    }

    private inner class UpdateCertificate(methodNode: UaMethodNode) :
        ServerConfigurationType.UpdateCertificateMethod(methodNode) {

        override fun invoke(
            context: InvocationContext,
            certificateGroupId: NodeId?,
            certificateTypeId: NodeId?,
            certificate: ByteString,
            issuerCertificates: Array<ByteString>?,
            privateKeyFormat: String?,
            privateKey: ByteString?,
            applyChangesRequired: Out<Boolean>
        ) {
            checkSecurityAdmin(context)

            val group = certificateGroup(certificateGroupId)
            val typeId = certificateType(group, certificateTypeId)

            val newCertificate = CertificateUtil.decodeCertificate(certificate.bytesOrEmpty())
            val issuers = issuerCertificates.orEmpty().map { CertificateUtil.decodeCertificate(it.bytesOrEmpty()) }

            // Without a new private key the certificate must belong to the key pair in use.
            val keyPair = if (privateKey == null || privateKey.isNull) {
                val current = group.getKeyPair(typeId)
                    .orElseThrow { UaException(StatusCodes.Bad_ConfigurationError, "no key pair for $typeId") }
                if (current.public != newCertificate.publicKey) {
                    throw UaException(StatusCodes.Bad_SecurityChecksFailed, "certificate does not match the private key")
                }
                current
            } else {
                KeyPair(newCertificate.publicKey, decodePrivateKey(privateKeyFormat, privateKey))
            }

            try {
                group.updateCertificate(typeId, keyPair, (listOf(newCertificate) + issuers).toTypedArray())
            } catch (e: Exception) {
                throw UaException(StatusCodes.Bad_InternalError, e)
            }

            // The endpoints read the certificate when it is needed, so nothing waits for ApplyChanges.
            applyChangesRequired.set(false)
        }

        private fun decodePrivateKey(format: String?, privateKey: ByteString): java.security.PrivateKey =
            when (format?.uppercase()) {
                "PEM" -> {
                    val pem = String(privateKey.bytesOrEmpty())
                    val der = java.util.Base64.getMimeDecoder().decode(
                        pem.lines().filterNot { it.startsWith("-----") }.joinToString("")
                    )
                    KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
                }
                else -> throw UaException(StatusCodes.Bad_NotSupported, "private key format: $format")
            }
    }

    private inner class ApplyChanges(methodNode: UaMethodNode) :
        ServerConfigurationType.ApplyChangesMethod(methodNode) {

        override fun invoke(context: InvocationContext) {
            // Certificate updates take effect immediately, so there is never anything pending.
            checkSecurityAdmin(context)
        }
    }

    private inner class CreateSigningRequest(methodNode: UaMethodNode) :
        ServerConfigurationType.CreateSigningRequestMethod(methodNode) {

        override fun invoke(
            context: InvocationContext,
            certificateGroupId: NodeId?,
            certificateTypeId: NodeId?,
            subjectName: String?,
            regeneratePrivateKey: Boolean?,
            nonce: ByteString?,
            certificateRequest: Out<ByteString>
        ) {
            checkSecurityAdmin(context)

            val group = certificateGroup(certificateGroupId)
            val typeId = certificateType(group, certificateTypeId)
            val factory = group.certificateFactory

            val keyPair = if (regeneratePrivateKey == true) {
                factory.createKeyPair(typeId)
            } else {
                group.getKeyPair(typeId)
                    .orElseThrow { UaException(StatusCodes.Bad_ConfigurationError, "no key pair for $typeId") }
            }

            val current: X509Certificate? = group.getCertificateChain(typeId).map { it.firstOrNull() }.orElse(null)
            val subject = if (subjectName.isNullOrBlank()) {
                X500Name(current?.subjectX500Principal?.name ?: "CN=Ignition OPC UA Server")
            } else {
                X500Name(subjectName)
            }
            val applicationUri = server.config.applicationUri
            val sans = current?.let { CertificateUtil.getSanDnsNames(it) } ?: emptyList()
            val ips = current?.let { CertificateUtil.getSanIpAddresses(it) } ?: emptyList()

            try {
                certificateRequest.set(factory.createSigningRequest(typeId, keyPair, subject, applicationUri, sans, ips))
            } catch (e: Exception) {
                throw UaException(StatusCodes.Bad_InternalError, e)
            }
        }
    }

    private inner class GetRejectedList(methodNode: UaMethodNode) :
        ServerConfigurationType.GetRejectedListMethod(methodNode) {

        override fun invoke(context: InvocationContext, certificates: Out<Array<ByteString>>) {
            checkSecurityAdmin(context)

            certificates.set(
                server.config.certificateManager.certificateQuarantine.rejectedCertificates
                    .map { ByteString.of(it.encoded) }
                    .toTypedArray()
            )
        }
    }
}
