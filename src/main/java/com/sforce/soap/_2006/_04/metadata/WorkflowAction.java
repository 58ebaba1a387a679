package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p align="left">
 * Java class for WorkflowAction complex type.
 * </p>
 *
 *
 * <pre>
 * &lt;complexType name="WorkflowAction">
 *   &lt;complexContent>
 *     &lt;extension base="{http://soap.sforce.com/2006/04/metadata}Metadata">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowAction")
@XmlSeeAlso({ WorkflowOutboundMessage.class, WorkflowFieldUpdate.class,
		WorkflowKnowledgePublish.class, WorkflowTask.class,
		WorkflowAlert.class, WorkflowSend.class })
public class WorkflowAction extends Metadata {

}
