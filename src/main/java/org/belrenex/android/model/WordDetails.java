/*
 * Holds the data for one word: base form, inflection, part of speech, definition and examples,
 * their translated counterparts, an audio file name, and lexeme, translation and dictionary ids.
 * Every field is read and written through a plain getter and setter with no checks, so any field
 * except dictionaryId is null until it is set.
 */
package org.belrenex.android.model;

import java.util.List;

public class WordDetails extends BaseEntity {

  private String baseform;

  private String definition;

  /**
   * Starts at 0 rather than null, so an entry that is never given a dictionary id reports 0; a
   * later setDictionaryId(null) still stores null.
   */
  private Integer dictionaryId = 0;

  /**
   * Examples exist both as this list and as the single string in exampleStr; the two fields are
   * independent, and nothing here derives one from the other or keeps them matched.
   */
  private List<String> example;

  private String exampleStr;

  private String inflection;

  private Long lexemeId;

  private String partfspeech;

  private String translation;

  /**
   * A Long, the same type as TranslationStatus.getTranslationId, whereas dictionaryId is an
   * Integer like the ids in ReaderDictionary.DictionaryInfo.
   */
  private Long translationId;

  private String translationdefinition;

  private String translationexample;

  private String translationmeaning;

  private String audioFile;

  public String getBaseform() {
    return baseform;
  }

  public void setBaseform(String baseform) {
    this.baseform = baseform;
  }

  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  public Integer getDictionaryId() {
    return dictionaryId;
  }

  public void setDictionaryId(Integer dictionaryId) {
    this.dictionaryId = dictionaryId;
  }

  public List<String> getExample() {
    return example;
  }

  public void setExample(List<String> example) {
    this.example = example;
  }

  public String getInflection() {
    return inflection;
  }

  public void setInflection(String inflection) {
    this.inflection = inflection;
  }

  public Long getLexemeId() {
    return lexemeId;
  }

  public void setLexemeId(Long lexemeId) {
    this.lexemeId = lexemeId;
  }

  public String getPartfspeech() {
    return partfspeech;
  }

  public void setPartfspeech(String partfspeech) {
    this.partfspeech = partfspeech;
  }

  public String getTranslation() {
    return translation;
  }

  public void setTranslation(String translation) {
    this.translation = translation;
  }

  public String getTranslationdefinition() {
    return translationdefinition;
  }

  public void setTranslationdefinition(String translationdefinition) {
    this.translationdefinition = translationdefinition;
  }

  public String getTranslationexample() {
    return translationexample;
  }

  public void setTranslationexample(String translationexample) {
    this.translationexample = translationexample;
  }

  public String getTranslationmeaning() {
    return translationmeaning;
  }

  public void setTranslationmeaning(String translationmeaning) {
    this.translationmeaning = translationmeaning;
  }

  public String getExampleStr() {
    return exampleStr;
  }

  public void setExampleStr(String exampleStr) {
    this.exampleStr = exampleStr;
  }

  public Long getTranslationId() {
    return translationId;
  }

  public void setTranslationId(Long translationId) {
    this.translationId = translationId;
  }

  public String getAudioFile() {
    return audioFile;
  }

  public void setAudioFile(String audioFile) {
    this.audioFile = audioFile;
  }
}
