/*
 * Compares a resource's field names with a template's, listing names found on only one side and
 * flagging shared names whose relative order differs.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TemplateConsistency { private TemplateConsistency(){}
public record Result(List<String> missingFromTemplate,List<String> extraInTemplate,boolean orderMismatch){public boolean consistent(){return missingFromTemplate.isEmpty()&&extraInTemplate.isEmpty()&&!orderMismatch;}}
/**
 * For standard [a,b,c] and template [b,a,d], missing is [c] and extra is [d]. The shared orders
 * [a,b] and [b,a] differ, so orderMismatch is true.
 */
public static Result compare(List<String> standard,List<String> template){validate(standard);validate(template);Set<String> standardSet=new HashSet<>(standard),templateSet=new HashSet<>(template);List<String> missing=standard.stream().filter(field->!templateSet.contains(field)).toList(),extra=template.stream().filter(field->!standardSet.contains(field)).toList();List<String> standardCommon=new ArrayList<>(standard);standardCommon.retainAll(templateSet);List<String> templateCommon=new ArrayList<>(template);templateCommon.retainAll(standardSet);return new Result(missing,extra,!standardCommon.equals(templateCommon));}
/**
 * Both lists must be non-empty, with no blank entries or duplicates.
 */
private static void validate(List<String> fields){if(fields==null||fields.isEmpty()||fields.stream().anyMatch(f->f==null||f.isBlank())||new HashSet<>(fields).size()!=fields.size())throw new IllegalArgumentException("字段列表不能为空或包含空字段、重复字段");}}
