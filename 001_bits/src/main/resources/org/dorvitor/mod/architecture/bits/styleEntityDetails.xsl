<?xml version="1.0" encoding="UTF-8"?>
<!-- The entity details page: the meta and each part the accessor passes in. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="resourceSpaceHash"/>
  <xsl:param name="parentHash"/>
  <xsl:param name="hash"/>
  <xsl:param name="pageId"/>
  <xsl:param name="deployed" select="/.."/>
  <xsl:param name="hrd" select="/.."/>
  <xsl:param name="proto" select="/.."/>
  <xsl:param name="statePlugin" select="/.."/>
  <xsl:param name="delegateSpace" select="/.."/>
  <xsl:param name="refs" select="/.."/>
  <xsl:template match="/meta">
    <div id="{$pageId}" class="entityDetails" hash="{$hash}" resourceSpace="{$resourceSpaceHash}">
      <h2 class="name"><xsl:value-of select="name"/></h2>
      <p class="desc"><xsl:value-of select="desc"/></p>
      <table class="fields">
        <xsl:for-each select="*[not(self::name or self::desc)]">
          <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </table>
      <xsl:if test="string($parentHash)">
        <p class="parent"><a href="/tools/ae/view/spaceDetails/{$parentHash}">parent: <xsl:value-of select="document($deployed)//*[hash=$parentHash]/name"/></a></p>
      </xsl:if>
      <xsl:if test="$hrd"><div class="hrd"><xsl:choose><xsl:when test="starts-with($hrd, 'arg:')"><xsl:copy-of select="document($hrd)"/></xsl:when><xsl:otherwise><xsl:value-of select="$hrd"/></xsl:otherwise></xsl:choose></div></xsl:if>
      <xsl:for-each select="document($proto)/proto">
        <p class="proto">prototype: <a href="/tools/ae/view/spaceDetails/{hash}"><xsl:value-of select="name"/></a></p>
      </xsl:for-each>
      <xsl:if test="$statePlugin"><div class="statePlugin"><xsl:copy-of select="document($statePlugin)"/></div></xsl:if>
      <xsl:for-each select="document($delegateSpace)/delegateSpace">
        <p class="delegateSpace">delegate space: <a href="/tools/ae/view/spaceDetails/{hash}"><xsl:value-of select="name"/></a></p>
      </xsl:for-each>
      <xsl:for-each select="document($refs)/refs">
        <table class="refs">
          <xsl:for-each select="ref">
            <tr>
              <td><a href="/tools/ae/view/spaceDetails/{modHash}"><xsl:value-of select="mod"/></a></td>
              <td><a href="/tools/ae/view/spaceDetails/{spHash}"><xsl:value-of select="sp"/></a></td>
              <xsl:for-each select="epHash|lepHash">
                <td><a href="/tools/ae/view/spaceDetails/{.}"><xsl:value-of select="../ep|../lep"/></a></td>
              </xsl:for-each>
            </tr>
          </xsl:for-each>
          <xsl:for-each select="inst">
            <tr class="inst"><td colspan="3"><a href="/tools/ae/view/spaceDetails/{hash}"><xsl:value-of select="toString"/></a></td></tr>
          </xsl:for-each>
        </table>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
