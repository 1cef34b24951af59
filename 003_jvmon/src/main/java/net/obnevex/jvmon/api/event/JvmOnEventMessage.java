/*
 * Builds a tree of condition messages in which PLAIN leaves carry text and a match flag, and AND,
 * OR and LIST nodes group children. The AND and OR factories flatten directly nested nodes of the
 * same kind, and all factories return a lone child unwrapped. explode walks the tree depth first
 * into indented plain rows tagged with the parent's operator. toString joins the same tree into
 * newline-separated text.
 */
package net.obnevex.jvmon.api.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.nuts.util.NStringUtils;

public class JvmOnEventMessage {
    /**
     * ANY has no factory, explode emits no rows for it, and toString throws on it.
     */
    public enum Type{
        PLAIN,
        OR,
        ANY,
        AND,
        LIST
    }
    /**
     * The factories set match to false only on ofNoMatch leaves and set resolved to false
     * everywhere; other values come only through the public constructor.
     */
    private final boolean match;
    private final boolean resolved;
    private final Type type;
    private final String conditionId;
    private final String plain;
    private final List<JvmOnEventMessage> children;
    private String severity;

    /**
     * Only one level is flattened, so ofAnd(id, AND[a,b], c) yields AND[a,b,c]. If exactly one
     * entry remains, that entry is returned itself and keeps its own conditionId instead of the
     * one passed; with no children an empty AND node results.
     */
    public static net.obnevex.jvmon.api.event.JvmOnEventMessage ofAnd(String conditionId,net.obnevex.jvmon.api.event.JvmOnEventMessage... children){
        List<JvmOnEventMessage> newChildren=new ArrayList<>();
        for (JvmOnEventMessage c : children) {
            newChildren.addAll(_expandAnd(c));
        }
        if(newChildren.size()==1){
            return newChildren.get(0);
        }
        return new net.obnevex.jvmon.api.event.JvmOnEventMessage(true, false,conditionId, Type.AND, "AND", newChildren);
    }

    public static net.obnevex.jvmon.api.event.JvmOnEventMessage ofOr(String conditionId,net.obnevex.jvmon.api.event.JvmOnEventMessage... children){
        List<JvmOnEventMessage> newChildren=new ArrayList<>();
        for (JvmOnEventMessage c : children) {
            newChildren.addAll(_expandOr(c));
        }
        if(newChildren.size()==1){
            return newChildren.get(0);
        }
        return new net.obnevex.jvmon.api.event.JvmOnEventMessage(true, false, conditionId, Type.OR, "OR", newChildren);
    }

    /**
     * Only OR children are unwrapped, so ofOr(id, OR[a,b], AND[c,d]) gives OR[a,b,AND[c,d]].
     */
    private static List<JvmOnEventMessage> _expandOr(JvmOnEventMessage a) {
        if(a.getType()==Type.OR){
            return a.getChildren();
        }
        return Arrays.asList(a);
    }
    private static List<JvmOnEventMessage> _expandAnd(JvmOnEventMessage a) {
        if(a.getType()==Type.AND){
            return a.getChildren();
        }
        return Arrays.asList(a);
    }

    /**
     * Nested LIST children are kept as they are. The array is copied into an ArrayList so the node
     * does not depend on the varargs array, and zero children give an empty LIST node that explode
     * turns into no rows.
     */
    public static net.obnevex.jvmon.api.event.JvmOnEventMessage ofList(String conditionId,net.obnevex.jvmon.api.event.JvmOnEventMessage... children){
        if(children.length==1){
            return children[0];
        }
        return new net.obnevex.jvmon.api.event.JvmOnEventMessage(true, false, conditionId, Type.LIST, "LIST", new ArrayList<>(Arrays.asList(children)));
    }

    /**
     * Null or no text yields an empty LIST whose match flag is true, because ofList always builds
     * with match true. One text yields a non-matching PLAIN leaf. Several texts, as in
     * ofNoMatch("c","x","y"), yield LIST[x, y] of non-matching leaves that share conditionId c.
     */
    public static net.obnevex.jvmon.api.event.JvmOnEventMessage ofNoMatch(String conditionId,String... children){
        if(children==null || children.length==0){
            return ofList(conditionId);
        }
        if(children.length==1){
            return new net.obnevex.jvmon.api.event.JvmOnEventMessage(false, false, conditionId, Type.PLAIN, children[0], null);
        }
        return ofList(conditionId,Arrays.stream(children).map(x->ofNoMatch(conditionId,x)).toArray(net.obnevex.jvmon.api.event.JvmOnEventMessage[]::new));
    }
    /**
     * Same shape as ofNoMatch, but every leaf is marked as matching.
     */
    public static net.obnevex.jvmon.api.event.JvmOnEventMessage of(String conditionId,String... children){
        if(children==null || children.length==0){
            return ofList(conditionId);
        }
        if(children.length==1){
            return new net.obnevex.jvmon.api.event.JvmOnEventMessage(true, false, conditionId, Type.PLAIN, children[0], null);
        }
        return ofList(conditionId,Arrays.stream(children).map(x->of(conditionId,x)).toArray(net.obnevex.jvmon.api.event.JvmOnEventMessage[]::new));
    }

    /**
     * The children list is stored by reference and is null for PLAIN leaves.
     */
    public JvmOnEventMessage(boolean match, boolean resolved, String conditionId, Type type, String plain,List<net.obnevex.jvmon.api.event.JvmOnEventMessage> children) {
        this.match = match;
        this.resolved = resolved;
        this.type = type;
        this.conditionId = conditionId;
        this.plain = plain;
        this.children = children;
    }

    public boolean isResolved() {
        return resolved;
    }

    public Type getType() {
        return type;
    }

    public boolean isMatch() {
        return match;
    }

    public String getConditionId() {
        return conditionId;
    }

    public String getPlain() {
        return plain;
    }

    public List<net.obnevex.jvmon.api.event.JvmOnEventMessage> getChildren() {
        return children;
    }

    public List<PlainJvmOnEventMessage> explode(){
        return explode(0,"");
    }
    /**
     * Composite nodes add no row of their own. Each PLAIN leaf becomes one row with its depth, its
     * indentation and its direct parent's operator, and a LIST parent gives an empty operator. For
     * OR[a, AND[b,c]], a comes at level 1 with OR, then b and c at level 2 with AND; severity is
     * not carried over.
     */
    private List<PlainJvmOnEventMessage> explode(int indentationLevel,String op){
        List<PlainJvmOnEventMessage> list=new ArrayList<>();
        // Level 0, the root, gets an empty indentation without calling repeat.
        String indentation = indentationLevel<=0 ? "" : NStringUtils.repeat(' ',indentationLevel);
        switch (type){
            case OR: {
                for (JvmOnEventMessage child : children) {
                    list.addAll(child.explode(indentationLevel+1,"OR"));
                }
                break;
            }
            case AND: {
                for (JvmOnEventMessage child : children) {
                    list.addAll(child.explode(indentationLevel+1,"AND"));
                }
                break;
            }
            case LIST: {
                for (JvmOnEventMessage child : children) {
                    list.addAll(child.explode(indentationLevel+1,""));
                }
                break;
            }
            case PLAIN:{
                list.add(new PlainJvmOnEventMessage(match,resolved,conditionId,plain,indentation,indentationLevel,op));
                break;
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // Children are joined with their parent's separator and no brackets, so OR[a, AND[b,c]]
        // renders as a, OR b, AND c on three lines, and the text does not show which group b and c
        // belong to.
        switch (type){
            case PLAIN:{
                return plain;
            }
            default:
                switch (type){
                    case PLAIN:{
                        return plain;
                    }
                    case OR:{
                        StringBuilder sb=new StringBuilder();
                        boolean first=true;
                        for (JvmOnEventMessage child : children) {
                            if(first){
                                first=false;
                            }else{
                                sb.append("\n OR ");
                            }
                            sb.append(child.toString());
                        }
                        return sb.toString();
                    }
                    case AND:{
                        StringBuilder sb=new StringBuilder();
                        boolean first=true;
                        for (JvmOnEventMessage child : children) {
                            if(first){
                                first=false;
                            }else{
                                sb.append("\n AND ");
                            }
                            sb.append(child.toString());
                        }
                        return sb.toString();
                    }
                    case LIST:{
                        StringBuilder sb=new StringBuilder();
                        boolean first=true;
                        for (JvmOnEventMessage child : children) {
                            if(first){
                                first=false;
                            }else{
                                sb.append("\n ; ");
                            }
                            sb.append(child.toString());
                        }
                        return sb.toString();
                    }
                    default:
                        throw new RuntimeException("Unsupported type: "+type);
                }
        }
    }

    public String getSeverity() {
        return severity;
    }

    /**
     * Returns this so severity can be set inline on a factory result.
     */
    public JvmOnEventMessage setSeverity(String severity) {
        this.severity = severity;
        return this;
    }
}
