/*
 * Builds an XBRL instance document with the W3C DOM API. createXbrlElement makes the root element
 * and attaches it to the document, and createLink, createContext and createFact then append
 * children to that root in whatever order the caller uses. Elements are created with prefixed
 * names through createElement, not createElementNS, so each prefix is plain text that matches an
 * xmlns attribute set on the root. Facts point at contexts through contextRef.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Import;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.descartes.xbrl.libs.excel.model.Context;
import ru.ixravik.descartes.xbrl.libs.excel.model.Fact;
import ru.ixravik.descartes.xbrl.libs.excel.model.Member;
import ru.ixravik.descartes.xbrl.libs.excel.model.TMember;
import ru.ixravik.descartes.xbrl.libs.excel.model.XbrlPeriodType;

public class XbrlGenerator {

  public static Element createXbrlElement(Document doc) {

    // Appending to the document makes this element the root, and a DOM Document holds only one
    // root element, so this is called once per document.
    Element xbrl = doc.createElement("xbrli:xbrl");
    doc.appendChild(xbrl);
    xbrl.setAttribute("xmlns:xbrli", "http://www.xbrl.org/2003/instance");
    xbrl.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    xbrl.setAttribute("xmlns:lk-dic", "http://www.ixravik.ru/xbrl/nso/lk/dic");
    xbrl.setAttribute("xmlns:link", "http://www.xbrl.org/2003/linkbase");
    xbrl.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
    xbrl.setAttribute("xmlns:iso4217", "http://www.xbrl.org/2003/iso4217");
    xbrl.setAttribute("xmlns:mem-int", "http://www.ixravik.ru/xbrl/udr/dom/mem-int");
    xbrl.setAttribute("xmlns:xbrldi", "http://xbrl.org/2006/xbrldi");
    xbrl.setAttribute("xmlns:dim-int", "http://www.ixravik.ru/xbrl/udr/dim/dim-int");
    xbrl.setAttribute("xmlns:nfo-dic", "http://www.ixravik.ru/xbrl/nso/nfo/dic");
    xbrl.setAttribute("xmlns:tu-dic", "http://www.ixravik.ru/xbrl/nso/tu/dic/tu-dic");
    xbrl.setAttribute("xmlns:purcb-dic", "http://www.ixravik.ru/xbrl/nso/purcb/dic");
    xbrl.setAttribute("xmlns:ko-dic", "http://www.ixravik.ru/xbrl/nso/ko/dic/ko-dic");

    return xbrl;
  }

  public static void createLink(Document doc, Element xbrl, String href) {

    Element link = doc.createElement("link:schemaRef");
    xbrl.appendChild(link);
    link.setAttribute("xlink:type", "simple");
    link.setAttribute("xlink:href", href);
  }

  public static void createContext(Document doc, Element xbrl, Context context) {

    Element contextEl = doc.createElement("xbrli:context");
    xbrl.appendChild(contextEl);
    contextEl.setAttribute("id", context.getContextId());

    Element entity = doc.createElement("xbrli:entity");
    contextEl.appendChild(entity);

    Element identifier = doc.createElement("xbrli:identifier");
    entity.appendChild(identifier);
    identifier.setAttribute("scheme", context.getIdentifierSchema());
    identifier.setTextContent(context.getIdentifierContent());

    Element period = doc.createElement("xbrli:period");
    contextEl.appendChild(period);

    // Any period type other than instant, null included, is written as a startDate/endDate pair.
    if (context.getXbrlPeriodType() == XbrlPeriodType.instant) {
      Element instant = doc.createElement("xbrli:instant");
      period.appendChild(instant);
      instant.setTextContent(context.getInstantContent());
    } else {
      Element startDate = doc.createElement("xbrli:startDate");
      period.appendChild(startDate);
      startDate.setTextContent(context.getStartDateContent());

      Element endDate = doc.createElement("xbrli:endDate");
      period.appendChild(endDate);
      endDate.setTextContent(context.getEndDateContent());
    }

    // The scenario element is left out entirely when both member lists are empty; when it is
    // written, typed members come before explicit ones.
    if (!context.getExplicitMembers().isEmpty() || !context.getTypedMembers().isEmpty()) {
      Element scenario = doc.createElement("xbrli:scenario");
      contextEl.appendChild(scenario);

      if (!context.getTypedMembers().isEmpty()) {
        for (TMember tMember : context.getTypedMembers()) {
          Element typedMember = doc.createElement("xbrldi:typedMember");
          scenario.appendChild(typedMember);
          typedMember.setAttribute("dimension", tMember.dimension.name);

          // The domain's name is used as the element name as it stands, so it must already carry
          // its prefix.
          Element tMemberChild = doc.createElement(tMember.domain.name);
          typedMember.appendChild(tMemberChild);
          tMemberChild.setTextContent(tMember.content);
        }
      }

      createExplicitMember(doc, scenario, context);
    }
  }

  public static void createExplicitMember(Document doc, Element scenario, Context context) {
    for (Member expricitMember : context.getExplicitMembers()) {
      Element explicitEl = doc.createElement("xbrldi:explicitMember");
      scenario.appendChild(explicitEl);

      // A member with a null value yields an empty explicitMember element, and a null dimension
      // leaves the dimension attribute off.
      if (expricitMember.value != null) {
        String content = XbrlGenerator.getNameWithNamespace(expricitMember.value.name, expricitMember.value.namespace);
        explicitEl.setTextContent(content);
      }

      if (expricitMember.dimension != null) {
        String dim = XbrlGenerator.getNameWithNamespace(expricitMember.dimension.name, expricitMember.dimension.namespace);
        explicitEl.setAttribute("dimension", dim);
      }
    }
  }

  private static String getNameWithNamespace(String name, String url) {
    if (name.contains(":")) {
      return name;
    }
    
    return url.substring(url.lastIndexOf("/") + 1) + ":" + name;
  }

  /**
   * The concept string becomes the element name directly, and only contextRef and text content are
   * set.
   */
  public static void createFact(Document doc, Element xbrl, Fact fact) {
    // <lk-dic:F12112>2.335114</lk-dic:F12112>
    Element tag = doc.createElement(fact.getConcept());
    xbrl.appendChild(tag);
    tag.setAttribute("contextRef", fact.getContextRef());
    tag.setTextContent(fact.getContent());
  }

}
