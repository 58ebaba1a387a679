/*
 * Binds the WorkflowKnowledgePublish schema type as a WorkflowAction subtype that adds no fields.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowKnowledgePublish")
public class WorkflowKnowledgePublish extends WorkflowAction {
}
