/*
 * Holds the structural checks for AI-drafted API request/response models. `fields` resolves the
 * user's selected field names against the published context. `parse` walks the raw JSON, checking
 * exact key sets, array bounds and value types. It then converts the JSON to a `Draft` and ties
 * every response field and request parameter back to the selected fields. Every failure throws the
 * same invalid exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataproduct.api.apidevelopment.ApiModelAssistDirectory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

final class ApiModelAssistPolicy {
    /**
     * The selection must hold 1 to 200 distinct names, and each must match a context field.
     * Example: selected `[a,b]` against context `[a,b,c]` returns `[a,b]` in context order.
     * Selected `[a,x]` yields one match, and one is not two, so it fails.
     */
    static List<ApiModelAssistDirectory.Field> fields(ApiModelAssistDirectory.Context context,List<String> selected){
        if(selected==null||selected.isEmpty()||selected.size()>200||new HashSet<>(selected).size()!=selected.size()||context.fields()==null)throw invalid();
        var fields=context.fields().stream().filter(f->selected.contains(f.name())).toList();
        if(fields.size()!=selected.size())throw invalid();
        return fields;
    }
    static ApiModelAssistDirectory.Draft parse(JsonNode node,ApiModelAssistDirectory.Context context,List<String> selected,ObjectMapper json){
        // Each object must have exactly the listed keys, so an extra or missing key fails as well.
        keys(node,"requestParameters","responseFields","pagination","errors");var params=array(node,"requestParameters",0,100);
        for(var p:params){keys(p,"name","location","valueType","required","maxLength","description");text(p,"name");text(p,"location");text(p,"valueType");text(p,"description");bool(p,"required");number(p,"maxLength");}
        var responses=array(node,"responseFields",1,200);for(var f:responses){keys(f,"ordinal","name","valueType","nullable","description");number(f,"ordinal");text(f,"name");text(f,"valueType");text(f,"description");bool(f,"nullable");}
        var page=node.get("pagination");keys(page,"enabled","pageParameter","sizeParameter","defaultPageSize","maxPageSize");bool(page,"enabled");number(page,"defaultPageSize");number(page,"maxPageSize");
        // Page and size parameter names may be JSON null, which is what a disabled pagination
        // sends; otherwise they must be valid text.
        for(var key:List.of("pageParameter","sizeParameter"))if(!page.get(key).isNull())text(page,key);
        for(var e:array(node,"errors",1,50)){keys(e,"code","httpStatus","description");text(e,"code");number(e,"httpStatus");text(e,"description");}
        var draft=json.treeToValue(node,ApiModelAssistDirectory.Draft.class);var available=fields(context,selected).stream().map(ApiModelAssistDirectory.Field::name).toList();
        // Response fields may only name fields from the user's selection.
        if(draft.responseFields().stream().anyMatch(f->!available.contains(f.name())))throw invalid();
        // `PATH` parameters always pass. Any other parameter must be a selected field, or a
        // `QUERY` parameter named as the page or size parameter while pagination is enabled. For
        // example, with pageParameter `page`, a `QUERY` parameter `page` passes, but a `BODY`
        // parameter `page` fails.
        for(var p:draft.requestParameters())if(!"PATH".equals(p.location())&&!available.contains(p.name())&&(!draft.pagination().enabled()||!"QUERY".equals(p.location())||(!p.name().equals(draft.pagination().pageParameter())&&!p.name().equals(draft.pagination().sizeParameter()))))throw invalid();
        return draft;
    }
    private static void keys(JsonNode n,String... keys){if(n==null||!n.isObject()||!new HashSet<>(n.propertyNames()).equals(Set.of(keys)))throw invalid();}
    private static JsonNode array(JsonNode n,String key,int min,int max){var a=n.get(key);if(a==null||!a.isArray()||a.size()<min||a.size()>max)throw invalid();return a;}
    /**
     * Text values pass through `AiProviderPolicy.output` with a 1000 limit.
     */
    private static void text(JsonNode n,String key){var v=n.get(key);if(v==null||!v.isTextual()||AiProviderPolicy.output(v.asText(),1000)==null)throw invalid();}
    private static void bool(JsonNode n,String key){if(!n.get(key).isBoolean())throw invalid();}
    /**
     * Only integers that fit in an `int` are accepted, so `1.5` or a very large number fails.
     */
    private static void number(JsonNode n,String key){var v=n.get(key);if(!v.isIntegralNumber()||!v.canConvertToInt())throw invalid();}
    static AiProviderDomainException invalid(){return AiProviderDomainException.invalid("请求响应建议必须使用选定的发布结构字段，并遵守原模型格式");}
    private ApiModelAssistPolicy(){}
}
